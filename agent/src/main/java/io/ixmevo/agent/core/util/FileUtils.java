package io.ixmevo.agent.core.util;

import java.nio.file.Paths;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the working directory of the process (<code>user.dir</code>), not the user's home
     */
    public static String getUserDirectoryPath() {
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            return userDir;
        }
        return Paths.get(".").toAbsolutePath().normalize().toString();
    }

}
