/*
 * Builds an insertion-ordered string map from any source map with a mapping the caller supplies,
 * either per entry through KeyValuePair or per value with the key turned into a string. Both
 * overloads return an empty map for a null source and walk the source once, in its own iteration
 * order.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Turns a map of stored form values (e.g. {@code FormValues.toJavaMap()}) into the
 * {@code Map<String, String>} that a form's setFieldValues/setValues takes.
 */
public final class FormValueConverter {

    /** One converted entry. */
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private FormValueConverter() {
    }

    /** Maps each entry through {@code mapper}; a null pair leaves the entry out. Order is kept. */
    public static <K, V> Map<String, String> convert(Map<K, V> source, BiFunction<? super K, ? super V, KeyValuePair> mapper) {
        Map<String, String> result = new LinkedHashMap<>();
        if (source == null) {
            return result;
        }
        for (Map.Entry<K, V> e : source.entrySet()) {
            KeyValuePair pair = mapper.apply(e.getKey(), e.getValue());
            // A null pair drops the entry; if two entries map to the same key, the later value
            // wins but the key keeps the place of its first insertion.
            if (pair != null) {
                result.put(pair.key, pair.value);
            }
        }
        return result;
    }

    /** Keeps the keys (as strings) and maps each value through {@code mapper}. Order is kept. */
    public static <K, V> Map<String, String> convert(Map<K, V> source, Function<? super V, String> mapper) {
        Map<String, String> result = new LinkedHashMap<>();
        if (source == null) {
            return result;
        }
        for (Map.Entry<K, V> e : source.entrySet()) {
            // String.valueOf turns a null key into "null", and distinct keys with equal strings,
            // such as 1 and "1", collide, the later value replacing the earlier.
            result.put(String.valueOf(e.getKey()), mapper.apply(e.getValue()));
        }
        return result;
    }
}
