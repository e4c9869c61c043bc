/*
 * Loads conf.properties from the classpath once and answers lookups from that cache. The typed
 * getters parse the string value and return the given default on any failure.
 */
package jp.co.belralor.android.app.maps.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 設定ファイル(conf.properties)を読み出すユーティリティ。
 */
public final class ConfigHelper {
    private static final String CONFIG_FILE_NAME = "conf.properties";

    /**
     * Once this is non-null it is never reloaded. A failed load leaves an empty Properties here,
     * so every later lookup gives null or the default.
     */
    private static Properties properties = null;

    private ConfigHelper() {}

    private static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            InputStream in = null;
            try {
                in = ConfigHelper.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME);
                properties.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {}
                }
            }
        }
        return properties;
    }

    public static String getString(String key) {
        return getProperties().getProperty(key);
    }

    public static Integer getInteger(String key, Integer def) {
        try {
            // A missing key also ends here: Integer.valueOf(null) throws, so def is returned. "
            // 12" gives def too, because the text is not trimmed.
            return Integer.valueOf(getString(key));
        } catch (Throwable t) {
            return def;
        }
    }

    public static Long getLong(String key, Long def) {
        try {
            return Long.valueOf(getString(key));
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Boolean.valueOf does not throw. A missing key gives def; any other text than "true" gives
     * false.
     */
    public static Boolean getBoolean(String key, Boolean def) {
        try {
            String value = getString(key);
            if (value == null) {
                return def;
            }
            return Boolean.valueOf(value);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Double.valueOf trims surrounding whitespace, unlike the Integer and Long getters.
     */
    public static Double getDouble(String key, Double def) {
        try {
            return Double.valueOf(getString(key));
        } catch (Throwable t) {
            return def;
        }
    }
}
