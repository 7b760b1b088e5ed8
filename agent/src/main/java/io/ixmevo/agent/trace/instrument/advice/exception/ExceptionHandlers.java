package io.ixmevo.agent.trace.instrument.advice.exception;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.implementation.Implementation;
import io.ixmevo.agent.thirdparty.net.bytebuddy.implementation.bytecode.StackManipulation;
import io.ixmevo.agent.thirdparty.net.bytebuddy.jar.asm.MethodVisitor;
import io.ixmevo.agent.thirdparty.net.bytebuddy.jar.asm.Opcodes;
import io.ixmevo.agent.thirdparty.net.bytebuddy.jar.asm.Type;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

/**
 * Handlers for exceptions that advice code suppresses.
 */
public final class ExceptionHandlers {

    private static final String LOG_MESSAGE = "Failed to handle exception in instrumentation";

    /**
     * Emits {@code ExceptionLogger.LOGGER.debug(LOG_MESSAGE, throwable)} with the suppressed
     * throwable on top of the operand stack, leaving the stack as it was before the throwable.
     */
    private static final StackManipulation LOG_EXCEPTION = new StackManipulation.AbstractBase() {
        @Override
        public Size apply(MethodVisitor methodVisitor, Implementation.Context implementationContext) {
            String loggerType = Type.getInternalName(Logger.class);
            methodVisitor.visitFieldInsn(Opcodes.GETSTATIC,
                    Type.getInternalName(ExceptionLogger.class), "LOGGER", "L" + loggerType + ";");
            // [throwable, logger] -> [logger, throwable]
            methodVisitor.visitInsn(Opcodes.SWAP);
            methodVisitor.visitLdcInsn(LOG_MESSAGE);
            // [logger, throwable, message] -> [logger, message, throwable]
            methodVisitor.visitInsn(Opcodes.SWAP);
            methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, loggerType, "debug",
                    "(Ljava/lang/String;Ljava/lang/Throwable;)V", true);
            return new Size(-1, 2);
        }
    };

    private static final Advice.ExceptionHandler DEFAULT_EXCEPTION_HANDLER = new Advice.ExceptionHandler() {
        @Override
        public StackManipulation resolve(MethodDescription instrumentedMethod, TypeDescription instrumentedType) {
            // Bootstrap and platform classes cannot see the agent's ExceptionLogger, so the
            // exception is only dropped there
            if (isJdkType(instrumentedType.getName())) {
                return Advice.ExceptionHandler.Default.SUPPRESSING.resolve(instrumentedMethod, instrumentedType);
            }
            return LOG_EXCEPTION;
        }
    };

    private ExceptionHandlers() {
    }

    private static boolean isJdkType(String typeName) {
        return typeName.startsWith("java.") || typeName.startsWith("javax.") || typeName.startsWith("jdk.")
                || typeName.startsWith("sun.") || typeName.startsWith("com.sun.");
    }

    /**
     * Logs the exception at debug level through ExceptionLogger, except in JDK classes, where it
     * is dropped.
     */
    public static Advice.ExceptionHandler defaultExceptionHandler() {
        return DEFAULT_EXCEPTION_HANDLER;
    }

}
