package io.ixmevo.agent.core.property;

/**
 * Provides profile property via system properties or environment variables
 */
public final class ProfileProvider {

    private ProfileProvider() {
    }

    public static String getProfile() {
        // The system property takes precedence, and the environment variable is read only when it
        // is unset. Returns null if neither is set.
        String profile = System.getProperty("ixmevo.agent.property.profile");
        if (profile == null) {
            profile = System.getenv("IXMEVO_AGENT_PROPERTY_PROFILE");
        }
        return profile;
    }

}
