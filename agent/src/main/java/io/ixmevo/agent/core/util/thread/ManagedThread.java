package io.ixmevo.agent.core.util.thread;

/**
 * Thread of the agent itself. The agent's instrumentation recognizes it and
 * does not hand trace scopes over to it.
 */
public class ManagedThread extends Thread {

    public ManagedThread(Runnable target, String name) {
        super(target, name);
    }

}
