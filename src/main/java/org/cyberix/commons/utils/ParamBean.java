package org.cyberix.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Holds the program's settings. They are read once, when the instance is first used, from the
 * properties file named by the system property {@code cyberix.properties}, or from
 * {@code cyberix.properties} in the working directory. A missing file leaves every setting unset,
 * so callers get their defaults.
 */
public final class ParamBean {

    /**
     * Loaded at class initialization, so the cyberix.properties system property must be set before
     * ParamBean is first used.
     */
    private static final ParamBean INSTANCE = new ParamBean(
            Path.of(System.getProperty("cyberix.properties", "cyberix.properties")));

    private final Properties properties = new Properties();

    private ParamBean(Path file) {
        // An unreadable file makes class initialization fail: ExceptionInInitializerError first,
        // then NoClassDefFoundError on every later use.
        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                properties.load(input);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not read the settings file " + file, exception);
            }
        }
    }

    public static ParamBean getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public int getPropertyAsInteger(String key, int defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Changes stay in memory and are seen by every getInstance caller; the file is never
     * rewritten.
     */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
