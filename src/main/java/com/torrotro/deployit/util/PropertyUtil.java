/*
 * Reads numbers from Properties with a fallback default, and keeps a configuration field and its
 * Properties entry in step. Each update method takes the field's current value. When that value is
 * set, it is written to the Properties. When it is null, the stored value, a default or a
 * generated one is first pushed into the field through the setter and then written.
 */
package com.torrotro.deployit.util;

import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads typed values from Properties, and writes fields back so that field and file agree.
 */
public class PropertyUtil {

    private PropertyUtil() {}

    public static int parseIntSilent(Properties properties, String key, int defaultValue) {
        return parseSilent(properties, key, Integer::valueOf, defaultValue);
    }

    public static long parseLongSilent(Properties properties, String key, long defaultValue) {
        return parseSilent(properties, key, Long::valueOf, defaultValue);
    }

    public static double parseDoubleSilent(Properties properties, String key, double defaultValue) {
        return parseSilent(properties, key, Double::valueOf, defaultValue);
    }

    /**
     * An absent key gives the default. The text is trimmed, so " 42 " parses to 42, and text that
     * does not parse, such as "many" or an int beyond range, also gives the default.
     */
    private static <T> T parseSilent(Properties properties, String key, Function<String, T> parser, T defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return parser.apply(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Writes the value; where it is null, the one already in the Properties is handed to the
     * setter instead, and nothing is written when there is none either.
     */
    public static void updateProperty(Properties properties, String key, String value, Consumer<String> setter) {
        // The setter runs only when the field was null and the Properties hold a value; a non-null
        // value is written without calling it.
        if (value == null) {
            value = properties.getProperty(key);
            if (value == null) {
                return;
            }
            setter.accept(value);
        }
        properties.setProperty(key, value);
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "yes" stores false; an absent
     * key uses the default.
     */
    public static void updateBooleanProperty(Properties properties, String key, Boolean value, boolean defaultValue, Consumer<Boolean> setter) {
        update(properties, key, value, setter, () -> {
            String text = properties.getProperty(key);
            return text == null ? defaultValue : Boolean.valueOf(text.trim());
        });
    }

    public static void updateIntProperty(Properties properties, String key, Integer value, int defaultValue, Consumer<Integer> setter) {
        update(properties, key, value, setter, () -> parseIntSilent(properties, key, defaultValue));
    }

    public static void updateLongProperty(Properties properties, String key, Long value, long defaultValue, Consumer<Long> setter) {
        update(properties, key, value, setter, () -> parseLongSilent(properties, key, defaultValue));
    }

    public static void updateDoubleProperty(Properties properties, String key, Double value, double defaultValue, Consumer<Double> setter) {
        update(properties, key, value, setter, () -> parseDoubleSilent(properties, key, defaultValue));
    }

    /**
     * stored is evaluated only when value is null. Every supplier passed in here returns a
     * non-null value, so toString never meets null.
     */
    private static <T> void update(Properties properties, String key, T value, Consumer<T> setter, Supplier<T> stored) {
        if (value == null) {
            value = stored.get();
            setter.accept(value);
        }
        properties.setProperty(key, value.toString());
    }

    /**
     * Where current gives nothing, the value in the Properties, else a generated one, goes through
     * the setter; then the current value is written.
     */
    public static void updateProperty(Properties properties, String key, Supplier<String> current, Supplier<String> generator, Consumer<String> setter) {
        // current is called again after the setter, so it must reflect what the setter stored. The
        // generator runs only when neither the field nor the Properties have a value.
        if (current.get() == null) {
            String value = properties.getProperty(key);
            setter.accept(value != null ? value : generator.get());
        }
        properties.setProperty(key, current.get());
    }
}
