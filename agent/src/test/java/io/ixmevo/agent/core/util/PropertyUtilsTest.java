/*
 * Tests PropertyUtils with explicit sources in place of the process's own: a Properties object for
 * system properties, a map of environment variables, a FileSystemAwarePropertyAccessor over a temp
 * directory holding a base file and a "dev" profile file, and one PropertyProvider. Each key t.a
 * to t.e is set so that exactly one source wins, and t.f is set nowhere. Both the single lookup
 * and the merged map are checked against the same expected winners.
 */
package io.ixmevo.agent.core.util;

import io.ixmevo.agent.core.property.FileSystemAwarePropertyAccessor;
import io.ixmevo.agent.core.property.provider.PropertyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PropertyUtilsTest {

    @Test
    void environmentVariableNameIsUpperCasedWithUnderscores() {
        // Dots become underscores and letters become upper case, so ixmevo.agent.apikey maps to
        // IXMEVO_AGENT_APIKEY.
        assertEquals("IXMEVO_AGENT_APIKEY", PropertyUtils.toEnvironmentVariableName("ixmevo.agent.apikey"));
        assertEquals("IXMEVO_AGENT_REPORT_REST_BASEURL",
                PropertyUtils.toEnvironmentVariableName("ixmevo.agent.report.rest.baseurl"));
    }

    @Test
    void sourcesArePrecededBySystemPropertyThenEnvironmentThenFileThenProviders(@TempDir Path dir) throws Exception {
        // The base file defines a to d, so each of those also set in a higher source shows the
        // file losing to it.
        Files.write(dir.resolve(PropertyUtils.CONFIG_FILE_NAME),
                "ixmevo.agent.t.a=file\nixmevo.agent.t.b=file\nixmevo.agent.t.c=file\nixmevo.agent.t.d=file\n"
                        .getBytes(StandardCharsets.UTF_8));
        // The profile specific file overrides the base file
        Files.write(dir.resolve("ixmevo-agent-dev.properties"),
                "ixmevo.agent.t.d=profile\n".getBytes(StandardCharsets.UTF_8));
        // The "dev" argument selects the profile file written above, named after the base file
        // with the profile inserted.
        FileSystemAwarePropertyAccessor file =
                new FileSystemAwarePropertyAccessor(dir.toString(), PropertyUtils.CONFIG_FILE_NAME, "dev");

        Properties system = new Properties();
        system.setProperty("ixmevo.agent.t.a", "system");
        Map<String, String> env = new HashMap<String, String>();
        // Environment entries are keyed by converted names. t.a is also a system property, so only
        // t.b shows the environment beating the file.
        env.put("IXMEVO_AGENT_T_A", "env");
        env.put("IXMEVO_AGENT_T_B", "env");
        // The provider answers for c and e. c is also in the file, which wins, so only e is left
        // to come from the provider.
        List<PropertyProvider> providers = Collections.singletonList(new PropertyProvider() {
            @Override
            public List<String> getProvidedPropertyNames() {
                return Arrays.asList("ixmevo.agent.t.c", "ixmevo.agent.t.e");
            }

            @Override
            public String getProperty(String propertyName) {
                // Returns null for any name the provider does not list.
                return getProvidedPropertyNames().contains(propertyName) ? "provider" : null;
            }
        });

        // Trace: a goes to the system property over env and file, b to env over file, c to the
        // file over the provider, d to the profile over the base file, e to the provider alone,
        // and f is found nowhere, giving null.
        assertEquals("system", PropertyUtils.getStringProperty("ixmevo.agent.t.a", system, env, file, providers));
        assertEquals("env", PropertyUtils.getStringProperty("ixmevo.agent.t.b", system, env, file, providers));
        assertEquals("file", PropertyUtils.getStringProperty("ixmevo.agent.t.c", system, env, file, providers));
        assertEquals("profile", PropertyUtils.getStringProperty("ixmevo.agent.t.d", system, env, file, providers));
        assertEquals("provider", PropertyUtils.getStringProperty("ixmevo.agent.t.e", system, env, file, providers));
        assertNull(PropertyUtils.getStringProperty("ixmevo.agent.t.f", system, env, file, providers));

        // The merged view follows the same precedence and names environment variables by property name
        Map<String, String> all = PropertyUtils.getProperties(system, env, file, providers);
        assertEquals("system", all.get("ixmevo.agent.t.a"));
        assertEquals("env", all.get("ixmevo.agent.t.b"));
        assertEquals("file", all.get("ixmevo.agent.t.c"));
        assertEquals("profile", all.get("ixmevo.agent.t.d"));
        assertEquals("provider", all.get("ixmevo.agent.t.e"));
    }

}
