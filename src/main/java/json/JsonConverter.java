package json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON to and from Java objects over Gson, e.g. a HashSet of selected list values kept in an
 * Intent extra or a stored form field.
 */
public class JsonConverter {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /** For generic types, e.g. {@code new TypeToken<HashSet<String>>(){}.getType()}. */
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public String toJson(Object value, Type type) {
        return gson.toJson(value, type);
    }
}
