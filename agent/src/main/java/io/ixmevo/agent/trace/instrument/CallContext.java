/*
 * Mutable holder for one call's argument array and return value; setArg writes into the very array
 * passed to setArgs, so anyone holding that array sees the change.
 */
package io.ixmevo.agent.trace.instrument;

public class CallContext {

    private Object[] args;
    private Object returnValue;

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public void setArg(int idx, Object arg) {
        // setArgs must have been called first, otherwise there is no array to write into.
        if (args == null) {
            throw new IllegalStateException("Arguments are not set");
        }
        if (idx >= args.length) {
            throw new IllegalArgumentException("Invalid argument index: " + idx);
        }

        args[idx] = arg;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

}
