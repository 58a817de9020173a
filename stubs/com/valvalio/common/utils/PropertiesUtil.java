package com.valvalio.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's settings reader (not served by any registry): sop.properties from the
 * classpath, where a JVM system property of the same name wins.
 */
public class PropertiesUtil {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream("sop.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("sop.properties cannot be read", e);
        }
    }

    public static String getValue(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }
}
