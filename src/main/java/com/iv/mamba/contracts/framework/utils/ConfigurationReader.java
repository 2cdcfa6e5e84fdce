package com.iv.mamba.contracts.framework.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads contracts.yml from the classpath once. Keys are flat and looked up as written, so
 * "cart.create.ok.uri" is one key.
 */
public class ConfigurationReader {

    /**
     * Loaded once, when the class is first used; an IOException here surfaces as
     * ExceptionInInitializerError, and later uses as NoClassDefFoundError.
     */
    private static final Map<String, Object> properties = load();

    private static Map<String, Object> load() {
        try (InputStream in = ConfigurationReader.class.getClassLoader().getResourceAsStream("contracts.yml")) {
            return new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The value as YAML gives it (String, number, List or Map), or null when the key is missing.
     */
    public static Object getProperty(String name) {
        return properties.get(name);
    }
}
