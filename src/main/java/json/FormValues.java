/*
 * Wraps a parsed JSON tree, or plain Java maps and lists, in a node tagged as OBJECT, ARRAY, VALUE
 * or NULL. The constructor and parse recurse through nested JSONObject, JSONArray, Map and List
 * values, making one child node per entry, while other values become VALUE leaves. Readers such as
 * getObject, opt and getItems return an empty NULL node or an empty collection when the shape does
 * not match, so lookups can be chained without null checks. toJava and toJson walk the tree back
 * into plain collections or org.json objects, and add and put change only nodes of the matching
 * kind.
 */
package json;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormValues {

    private Object value;
    /**
     * Decides which of value, objects or items is meaningful; it starts as NULL and is public so
     * FormValuesBuilder can set it directly.
     */
    public JsonType type = JsonType.NULL;
    /**
     * Child nodes by key, used only for OBJECT nodes; a HashMap, so the source key order is not
     * kept.
     */
    private Map objects = new HashMap();
    private List items = new ArrayList();

    public enum JsonType {
        ARRAY, OBJECT, NULL, VALUE
    }

    public FormValues() {
    }

    /**
     * A null argument leaves a NULL node; an exception while reading a JSON container ends its
     * loop and keeps the children added so far.
     */
    public FormValues(Object json) {
        if (json == null) {
            return;
        } else if (json instanceof JSONObject) {
            type = JsonType.OBJECT;
            JSONObject object = ((JSONObject) json);
            try {
                Iterator<String> it = object.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = object.get(key);
                    objects.put(key, new FormValues(value));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (json instanceof JSONArray) {
            type = JsonType.ARRAY;
            try {
                JSONArray array = ((JSONArray) json);
                for (int i = 0; i < array.length(); i++) {
                    items.add(new FormValues(array.get(i)));
                }
            } catch (JSONException ex) {
            }
        } else if (json instanceof Map) {
            Map m = ((Map) json);
            type = JsonType.OBJECT;
            objects = fromMap(m).objects;
        } else if (json instanceof List) {
            List l = ((List) json);
            type = JsonType.ARRAY;
            items = fromList(l).items;
        } else {
            // Anything else, including strings, numbers, booleans and JSONObject.NULL, becomes a
            // VALUE leaf holding the object as it is.
            type = JsonType.VALUE;
            value = json;
        }
    }

    private FormValues fromList(List json) {
        FormValues object = new FormValues();
        object.type = JsonType.ARRAY;
        Iterator<?> it = json.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            object.items.add(new FormValues(value));
        }
        return object;
    }

    private FormValues fromMap(Map json) {
        FormValues object = new FormValues();
        object.type = JsonType.OBJECT;
        Iterator<?> it = json.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            // Keys are stored by their toString text, so two keys with equal text collapse into
            // one entry, the one iterated last winning.
            String key = pair.getKey().toString();
            Object value = pair.getValue();
            object.objects.put(key, new FormValues(value));
        }
        return object;
    }

    /**
     * Containers become HashMap and ArrayList values recursively; leaves return the stored object,
     * which is null for a NULL node.
     */
    public Object toJava() {
        if (type == JsonType.OBJECT) {
            return toJavaMap();
        } else if (type == JsonType.ARRAY) {
            return toJavaList();
        }
        return value;
    }

    /**
     * JSONTokener reads only the first value; a top-level scalar such as 42 leaves a NULL node
     * with no value. A null string or any parse error also yields an empty NULL node, the error
     * being logged.
     */
    public static FormValues parse(String str) {
        FormValues json = new FormValues();
        if (str == null) {
            return json;
        }
        try {
            Object value = new JSONTokener(str).nextValue();
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                json.type = JsonType.OBJECT;
                Iterator<String> it = object.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object val = object.get(key);
                    json.objects.put(key, new FormValues(val));
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                json.type = JsonType.ARRAY;
                for (int i = 0; i < array.length(); i++) {
                    Object val = array.get(i);
                    json.items.add(new FormValues(val));
                }
            }
            return json;
        } catch (Exception e) {
            Log.e("json:", "canot parse with jtokener: " + e.getMessage());
            return new FormValues();
        }
    }

    /**
     * Ignored unless this node is an ARRAY; a FormValues argument is stored as the same instance,
     * anything else goes through the constructor, so a Map or List becomes a nested node.
     */
    public void add(Object value) {
        if (type == JsonType.ARRAY) {
            if (value instanceof FormValues) {
                items.add(((FormValues) value));
            } else {
                items.add(new FormValues(value));
            }
        }
    }

    /**
     * Ignored unless this node is an OBJECT; replaces any existing child under the same key.
     */
    public void put(String key, Object value) {
        if (type == JsonType.OBJECT) {
            if (value instanceof FormValues) {
                objects.put(key, ((FormValues) value));
            } else {
                objects.put(key, new FormValues(value));
            }
        }
    }

    public String asString() {
        return type == JsonType.VALUE && value instanceof String ? ((String) value) : null;
    }

    /**
     * Only an Integer matches, so a Long such as 5000000000 gives null here, while asLong accepts
     * both.
     */
    public Integer asInt() {
        return type == JsonType.VALUE && value instanceof Integer ? ((Integer) value) : null;
    }

    public Long asLong() {
        if (type == JsonType.VALUE) {
            if (value instanceof Integer) {
                return ((Integer) value).longValue();
            } else if (value instanceof Long) {
                return ((Long) value);
            }
        }
        return null;
    }

    public Boolean asBoolean() {
        return type == JsonType.VALUE && value instanceof Boolean ? ((Boolean) value) : null;
    }

    public boolean optBoolean(boolean defaultValue) {
        Boolean ret = asBoolean();
        if (ret != null) {
            return ret;
        } else {
            return defaultValue;
        }
    }

    public String optString(String defaultValue) {
        String ret = asString();
        if (ret != null) {
            return ret;
        } else {
            return defaultValue;
        }
    }

    public long optLong(long defaultValue) {
        Long ret = asLong();
        if (ret != null) {
            return ret;
        } else {
            return defaultValue;
        }
    }

    /**
     * For ARRAY nodes this is the live list, so changing it changes this node; other types get a
     * fresh empty list.
     */
    public List<FormValues> getItems() {
        if (type == JsonType.ARRAY) {
            return items;
        } else {
            return new ArrayList(0);
        }
    }

    public FormValues getObject(String key) {
        if (type != JsonType.OBJECT) {
            return new FormValues();
        }

        if (objects.containsKey(key)) {
            return ((FormValues) objects.get(key));
        }
        return new FormValues();
    }

    public Set<String> keys() {
        if (type == JsonType.OBJECT) {
            // The live key set of the children map, so removing a key from it removes that child.
            return (Set<String>) objects.keySet();
        }
        return new HashSet<>(0);
    }

    /**
     * Negative or out-of-range indexes and non-array nodes yield a new NULL node; opt(3) on a
     * two-item array does so.
     */
    public FormValues opt(int key) {
        if (type != JsonType.ARRAY) {
            return new FormValues();
        }
        if (key < 0 || items.size() <= key) {
            return new FormValues();
        }
        return ((FormValues) items.get(key));
    }

    public List toJavaList() {
        List result = new ArrayList();
        if (type == JsonType.ARRAY) {
            for (FormValues item : (List<FormValues>) items) {
                result.add(item.toJava());
            }
        }
        return result;
    }

    public Map toJavaMap() {
        Map result = new HashMap();
        if (type == JsonType.OBJECT) {
            for (Iterator i = objects.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry element = (Map.Entry) i.next();
                String key = (String) element.getKey();
                FormValues item = (FormValues) element.getValue();
                result.put(key, item.toJava());
            }
        }
        return result;
    }

    /**
     * Recurses into JSONObject and JSONArray; a leaf returns its raw value, so a NULL node yields
     * Java null.
     */
    public Object toJson() {
        if (type == JsonType.OBJECT) {
            JSONObject result = new JSONObject();
            for (Iterator i = objects.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                try {
                    result.put(key, ((FormValues) objects.get(key)).toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            if (type == JsonType.ARRAY) {
                JSONArray result = new JSONArray();
                for (Iterator i = items.iterator(); i.hasNext(); ) {
                    FormValues item = (FormValues) i.next();
                    result.put(item.toJson());
                }
                return result;
            }
        }
        return value;
    }

    @Override
    public String toString() {
        if (type == JsonType.OBJECT) {
            JSONObject result = new JSONObject();
            for (Iterator i = objects.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                try {
                    result.put(key, ((FormValues) objects.get(key)).toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result.toString();
        } else if (type == JsonType.ARRAY) {
            JSONArray result = new JSONArray();
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                FormValues item = (FormValues) i.next();
                result.put(item.toJson());
            }
            return result.toString();
        } else if (type == JsonType.NULL) {
            return null;
        } else {
            if (value == null) return null;
            return value.toString();
        }
    }

}
