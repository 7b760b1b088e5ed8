package io.ixmevo.agent.core.property;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Property accessor which reads properties from a configuration file
 * (in {@link Properties} format) in the given directory.
 * <p>
 * If a profile is given, the profile specific file is read too and its properties override
 * the ones of the base file. The profile specific file name is the base name with
 * <code>-&lt;profile&gt;</code> inserted before the extension,
 * e.g. <code>ixmevo-agent-dev.properties</code> for <code>ixmevo-agent.properties</code>
 * and profile <code>dev</code>. Missing files are ignored.
 */
public class FileSystemAwarePropertyAccessor implements MutablePropertyAccessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemAwarePropertyAccessor.class);

    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    public FileSystemAwarePropertyAccessor(String directory, String fileName, String profileName) {
        loadProperties(new File(directory, fileName));
        if (profileName != null && profileName.trim().length() > 0) {
            loadProperties(new File(directory, getProfileFileName(fileName, profileName.trim())));
        }
    }

    private static String getProfileFileName(String fileName, String profileName) {
        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex > 0) {
            return fileName.substring(0, extensionIndex) + "-" + profileName + fileName.substring(extensionIndex);
        }
        return fileName + "-" + profileName;
    }

    private void loadProperties(File file) {
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Properties props = new Properties();
            props.load(reader);
            for (String propertyName : props.stringPropertyNames()) {
                properties.put(propertyName, props.getProperty(propertyName).trim());
            }
        } catch (Throwable t) {
            LOGGER.error("Unable to read properties from " + file.getAbsolutePath(), t);
        }
    }

    @Override
    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /**
     * @return a snapshot of all properties of this accessor
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(new HashMap<String, String>(properties));
    }

    @Override
    public String putProperty(String propertyName, String propertyValue) {
        return properties.put(propertyName, propertyValue);
    }

    @Override
    public String putPropertyIfAbsent(String propertyName, String propertyValue) {
        return properties.putIfAbsent(propertyName, propertyValue);
    }

    @Override
    public String removeProperty(String propertyName) {
        return properties.remove(propertyName);
    }

}
