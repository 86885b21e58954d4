/*
 * Fluent wrapper that starts a FormValues as an array or object and forwards add and put to it;
 * getJson returns the same live node. A builder from new stays NULL, so add and put do nothing.
 */
package json;

public class FormValuesBuilder {

    private FormValues json = new FormValues();

    public static FormValuesBuilder array() {
        FormValuesBuilder builder = new FormValuesBuilder();
        builder.json.type = FormValues.JsonType.ARRAY;
        return builder;
    }

    public static FormValuesBuilder object() {
        FormValuesBuilder builder = new FormValuesBuilder();
        builder.json.type = FormValues.JsonType.OBJECT;
        return builder;
    }

    public FormValues getJson() {
        return json;
    }

    public FormValuesBuilder add(Object value) {
        json.add(value);
        return this;
    }

    public FormValuesBuilder put(String key, Object value) {
        json.put(key, value);
        return this;
    }
}
