package io.ixmevo.agent.core.property;

import java.nio.file.Paths;

/**
 * Property accessor which reads input resources relative to the current working directory
 * that is current working directory of java process on which the agent runs on.
 */
public class WorkingDirectoryAwarePropertyAccessor extends FileSystemAwarePropertyAccessor {

    /**
     * Constructor
     *
     * @param fileName base name of the configuration file, note that real configuration file
     *                 may contain more specific name depending on some conditions,
     *                 rather than being exactly as its base name, depending on the condition
     *                 check specific property accessor implementations
     */
    public WorkingDirectoryAwarePropertyAccessor(String fileName) {
        // The profile is resolved once, here, and may be null.
        this(fileName, ProfileProvider.getProfile());
    }

    /**
     * Constructor
     *
     * @param fileName base name of the configuration file, note that real configuration file
     *                 may contain more specific name depending on some conditions,
     *                 rather than being exactly as its base name, depending on the condition
     *                 check specific property accessor implementations
     * @param profileName profile name of the configurations
     */
    public WorkingDirectoryAwarePropertyAccessor(String fileName, String profileName) {
        // The directory is fixed at construction, so later changes to user.dir do not move it.
        super(getCurrentWorkingDirectory(), fileName, profileName);
    }

    /**
     * Prefers the user.dir system property. The fallback resolves "." against the process working
     * directory and normalizes away the "." segment.
     */
    private static String getCurrentWorkingDirectory() {
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            return userDir;
        }

        // fallback
        return Paths.get(".").toAbsolutePath().normalize().toString();
    }

}
