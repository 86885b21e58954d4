/*
 * Parses a form description into Form2 and checks the resulting tree, field types and options. It
 * then runs validation twice and reads the values back. The XML covers a root-level field, a
 * fieldset with a nested group, and validators with stop, equalTo, length, minMax and notInFuture
 * rules. It also has a field shown only when another field has a given value. Errors are read per
 * field from its errors list, and the final getValues shows which fields are left out of the
 * submitted map.
 */
package de.elbetec.libs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.extform.fields.CountryPickerFied;

import de.elbetec.libs.forms.fields.CaptionField2;
import de.elbetec.libs.forms.fields.CheckboxField2;
import de.elbetec.libs.forms.fields.RadioBoxField;
import de.elbetec.libs.forms.fields.RadioField2;
import de.elbetec.libs.forms.fields.StringField2;
import de.elbetec.libs.forms.fields.TextField2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Form2Test {
    /**
     * The info element adds no field and does not count in the totals below.
     */
    private static final String XML = "<form name=\"reg\">"
            + "<info>skipped</info>"
            + "<field type=\"caption\" name=\"intro\" title=\"Hello\"><link url=\"https://a.b\">More</link></field>"
            + "<fieldset name=\"main\" title=\"Main\">"
            + " <field type=\"string\" name=\"email\"><validator type=\"notempty\" stop=\"true\"/><validator type=\"email\"/></field>"
            + " <field type=\"string\" name=\"email2\"><validator type=\"equalTo\" field=\"email\" message=\"same_mail\"/></field>"
            + " <field type=\"text\" name=\"note\" maxchar=\"5\"><validator type=\"length\" max=\"5\"/></field>"
            + " <group name=\"g1\" title=\"Group\">"
            + "  <field type=\"radio\" name=\"smoker\" value=\"no\"><v val=\"Yes\" key=\"yes\"/><v val=\"No\" key=\"no\"/></field>"
            + "  <field type=\"string\" name=\"cigs\" displayif=\"smoker eq yes\"><validator type=\"notempty\"/></field>"
            + "  <field type=\"checkbox\" name=\"food\"><v val=\"a\"/><v val=\"b\"/></field>"
            + " </group>"
            + " <field type=\"string\" name=\"age\"><validator type=\"minMax\" min=\"0\" max=\"120\"/></field>"
            + " <field type=\"string\" name=\"born\"><validator type=\"notInFuture\"/></field>"
            + " <field type=\"radiobox\" name=\"rb\"/>"
            + " <field type=\"countrypicker\" name=\"country\" hint=\"Land\"/>"
            + "</fieldset></form>";

    /**
     * Returns the field's live error list, which each validateAll replaces.
     */
    private static List<String> errors(Form2 form, String name) {
        return form.getField(name).errors;
    }

    @Test
    public void parsesValidatesAndCollectsValues() {
        Form2 form = new Form2(XML);

        // The root's own field makes a default fieldset; the nested fieldset is read once.
        assertEquals(2, form.getFieldsets().size());
        // Eleven fields: intro, seven direct children of main and the three in group g1.
        assertEquals(11, form.getAllFields().size());
        assertEquals(3, ((FieldGroup) form.getFieldset("main").firstGroup()).fields.size());
        assertTrue(form.getField("intro") instanceof CaptionField2);
        assertEquals("More", ((CaptionField2) form.getField("intro")).links.get("https://a.b"));
        assertTrue(form.getField("email") instanceof StringField2);
        assertTrue(form.getField("note") instanceof TextField2);
        assertTrue(form.getField("rb") instanceof RadioBoxField);
        assertEquals("Land", ((CountryPickerFied) form.getField("country")).hint);
        RadioField2 smoker = (RadioField2) form.getField("smoker");
        // Options keep their document order, keyed by key with val as the label.
        assertEquals(Arrays.asList("yes", "no"), Arrays.asList(smoker.options.keySet().toArray()));
        assertEquals("No", smoker.options.get("no"));
        // A checkbox option without a key uses its val as both key and label.
        assertEquals("a", ((CheckboxField2) form.getField("food")).options.get("a"));

        // email is left unset, and smoker is set to yes, which makes cigs visible and therefore
        // required.
        Map<String, String> values = new HashMap<>();
        values.put("email2", "x@y.de");
        values.put("note", "too long");
        values.put("smoker", "yes");
        values.put("age", "130");
        values.put("born", "01.01.2999");
        form.setFieldValues(values);
        form.validateAll();

        assertFalse(form.isValid());
        // stop="true" on notempty keeps the email validator from also reporting, so only one error
        // appears.
        assertEquals(Collections.singletonList("notempty"), errors(form, "email"));
        // The custom message replaces the validator name as the error text.
        assertEquals(Collections.singletonList("same_mail"), errors(form, "email2"));
        // "too long" has 8 characters, over the maximum of 5.
        assertEquals(Collections.singletonList("length"), errors(form, "note"));
        assertEquals(Collections.singletonList("notempty"), errors(form, "cigs"));
        // 130 is above the maximum of 120.
        assertEquals(Collections.singletonList("minMax"), errors(form, "age"));
        // The error key is spelled not_in_future, unlike the validator type notInFuture.
        assertEquals(Collections.singletonList("not_in_future"), errors(form, "born"));

        form.setFieldValue("email", "bad");
        form.validateAll();
        // Once filled, email passes notempty, and the email format check reports instead.
        assertEquals(Collections.singletonList("email"), errors(form, "email"));

        // Hiding "cigs" (displayif) clears its errors and drops its value.
        form.setFieldValue("cigs", "10");
        // smoker no hides cigs, so the value 10 set just before is dropped.
        form.setFieldValue("smoker", "no");
        form.setFieldValue("email", "x@y.de");
        form.setFieldValue("note", "ok");
        form.setFieldValue("age", "42");
        form.setFieldValue("born", "01.01.2000");
        form.validateAll();
        assertTrue(form.isValid());
        Map<String, String> filled = form.getValues();
        assertEquals("x@y.de", filled.get("email2"));
        assertEquals("no", filled.get("smoker"));
        assertFalse(filled.containsKey("cigs"));
        assertFalse(filled.containsKey("intro"));
        // Six entries remain: email, email2, note, smoker, age and born. The unset food, rb and
        // country fields are absent along with the caption and the hidden cigs.
        assertEquals(6, filled.size());
    }
}
