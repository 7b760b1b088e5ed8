/*
 * Static facade that forwards every setTag call to a replaceable InvocationAPIService. Until a
 * service is set, a no-op service silently discards tags.
 */
package io.ixmevo.agent.api.invocation.annotations;

public final class InvocationAPI {

    private InvocationAPI() {
    }

    /**
     * Holds the default no-op service until setInvocationAPIService replaces it.
     */
    private static InvocationAPIService invocationAPIService = new NoOpInvocationAPIService();

    private static class NoOpInvocationAPIService implements InvocationAPIService {

        @Override
        public void setTag(String key, Boolean value) {
            return;
        }

        @Override
        public void setTag(String key, Number value) {
            return;
        }

        @Override
        public void setTag(String key, String value) {
            return;
        }

    }

    public static InvocationAPIService getInvocationAPIService() {
        return invocationAPIService;
    }

    /**
     * Not null-checked: passing null makes every later setTag call throw NullPointerException.
     */
    public static void setInvocationAPIService(InvocationAPIService invocationAPIService) {
        InvocationAPI.invocationAPIService = invocationAPIService;
    }

    public static void setTag(String key, Boolean value) {
        invocationAPIService.setTag(key, value);
    }

    public static void setTag(String key, Number value) {
        invocationAPIService.setTag(key, value);
    }

    public static void setTag(String key, String value) {
        invocationAPIService.setTag(key, value);
    }

}
