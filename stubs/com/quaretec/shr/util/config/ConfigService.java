// Stand-in for the maker's platform class com.quaretec.shr.util.config.ConfigService: reads the settings file asu.properties from the class path; a system property of the same name overrides a setting.
package com.quaretec.shr.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ConfigService {
    private static final ConfigService INSTANCE = new ConfigService();

    private final Properties settings = new Properties();

    private ConfigService() {
        try (InputStream in = ConfigService.class.getClassLoader().getResourceAsStream("asu.properties")) {
            if (in != null) settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read asu.properties", e);
        }
    }

    public static ConfigService getInstance() { return INSTANCE; }

    /** The setting of that name, or null. */
    public String getString(String key) { return System.getProperty(key, settings.getProperty(key)); }

    /** The names of all settings (the file's and the system properties). */
    public Set<String> getNames() {
        Set<String> names = new HashSet<String>(settings.stringPropertyNames());
        names.addAll(System.getProperties().stringPropertyNames());
        return names;
    }

    /** The setting "section.key" read as a boolean; false when absent. */
    public boolean safeGetBoolean(String section, String key) { return Boolean.parseBoolean(getString(section + "." + key)); }
}
