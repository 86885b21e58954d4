/*
 * Builds nested JSON with FormValuesBuilder, serialises it, parses it back and reads values
 * through the typed accessors and the Java map and list views. The second test shows that wrong
 * node types, missing keys, out-of-range indexes and broken text give NULL nodes or null values
 * instead of exceptions.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import json.FormValues;
import json.FormValuesBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormValuesTest {
    @Test
    public void buildsReadsAndSerialisesJson() {
        FormValues tags = FormValuesBuilder.array().add("a").add(2).getJson();
        FormValues json = FormValuesBuilder.object().put("name", "Anna").put("age", 7).put("tags", tags)
                .put("ok", true).getJson();
        FormValues parsed = FormValues.parse(json.toString());
        assertEquals("Anna", parsed.getObject("name").asString());
        // asLong boxes to Long. Yet toJavaMap equals a map holding Integer 7 and 2, so it returns
        // small whole numbers as Integer.
        assertEquals(Long.valueOf(7), parsed.getObject("age").asLong());
        assertEquals(true, parsed.getObject("ok").asBoolean());
        assertEquals("a", parsed.getObject("tags").opt(0).asString());
        assertEquals(Map.of("name", "Anna", "age", 7, "tags", List.of("a", 2), "ok", true), parsed.toJavaMap());
        assertEquals(new FormValues(Map.of("tags", List.of("a", 2))).getObject("tags").toJavaList(), List.of("a", 2));
    }

    @Test
    public void wrongTypesAndBadInputGiveEmptyNodes() {
        // put on an array builder is ignored: only the added 1 remains, and the key reads as a
        // NULL node.
        FormValues array = FormValuesBuilder.array().put("k", 1).add(1).getJson();
        assertEquals(1, array.getItems().size());
        assertEquals(FormValues.JsonType.NULL, array.getObject("k").type);
        assertEquals(FormValues.JsonType.NULL, array.opt(5).type);
        assertEquals(FormValues.JsonType.NULL, FormValues.parse("{broken").type);
        // "5" is stored as a string, so asInt returns null rather than converting it.
        assertNull(FormValues.parse("{\"n\":\"5\"}").getObject("n").asInt());
        // optString falls back to the given default when the key is missing.
        assertEquals("x", FormValues.parse("{}").getObject("n").optString("x"));
    }
}
