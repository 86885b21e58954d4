/*
 * Checks the German message each validator produces on a six-field registration form. firstError
 * builds a form that is valid except for one field, sets that field to a bad value, validates, and
 * returns the first formatted message. The final part shows that an empty multi-select list fails
 * with the "notempty" key, and that adding a value makes the whole form valid.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.HasOneOrMoreValuesValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotInPastValidator;
import com.elbetec.praxis_app.form.validator.NotcheckedValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    /**
     * Every default value passes its validators except the daytime list, which starts empty. The
     * password caption is empty, so its messages name the placeholder instead, as the expected
     * strings show.
     */
    private static Form registration() {
        return new Form()
                .addField(new StringField("email", "a@b.de").setCaption("E-Mail")
                        .addValidator(new NotemptyValidator()).addValidator(new EmailValidator()))
                .addField(new StringField("password", "geheim12").setCaption("")
                        .setPlaceholder("Passwort eingeben")
                        .addValidator(new NotemptyValidator()).addValidator(new TrimValidator())
                        .addValidator(new LengthValidator(8, 200)))
                .addField(new DateField("birthday", "01.01.1990").setCaption("Geburtstag")
                        .addValidator(new NotInFutureValidator()))
                .addField(new DateField("due", "01.01.2999").setCaption("Termin")
                        .addValidator(new NotInPastValidator()))
                .addField(new CheckboxField("agb", "true").isRequired(true).setCaption("AGB")
                        .addValidator(new NotcheckedValidator()))
                .addField(new ListField("daytime", "", true).setCaption("Tageszeit")
                        .addValidator(new HasOneOrMoreValuesValidator()));
    }

    private static String firstError(String field, String value) {
        Form frm = registration();
        ((ListField) frm.getField("daytime")).values.add("morgens");
        frm.setValue(field, value);
        frm.validate();
        assertEquals(1, frm.getAllErrors().size());
        assertTrue(frm.getAllErrors().containsKey(field));
        return frm.getFirstErrorString("reg_");
    }

    @Test
    public void eachFailingFieldShowsItsMessageAndAValidFormNone() {
        assertEquals("Bitte füllen Sie das Feld „E-Mail“ aus.", firstError("email", ""));
        assertEquals("Bitte geben Sie eine gültige E-Mail-Adresse ein.", firstError("email", "a@b"));
        // "kurz" has 4 characters, below the minimum of 8 given to LengthValidator.
        assertEquals("Die Eingabe im Feld „Passwort eingeben“ ist zu kurz oder zu lang.", firstError("password", "kurz"));
        // The leading space makes the length 9, so only the trim rule fails.
        assertEquals("Das Feld „Passwort eingeben“ darf nicht mit Leerzeichen beginnen oder enden.", firstError("password", " geheim12"));
        assertEquals("Das Datum im Feld „Geburtstag“ darf nicht in der Zukunft liegen.", firstError("birthday", "01.01.2999"));
        // An ISO-style text does not match the dd.MM.yyyy form of the defaults, so a format
        // message is returned instead of the future check.
        assertEquals("Das Feld „Geburtstag“ hat kein gültiges Format.", firstError("birthday", "1990-01-01"));
        assertEquals("Das Datum im Feld „Termin“ darf nicht in der Vergangenheit liegen.", firstError("due", "01.01.1990"));
        assertEquals("Bitte bestätigen Sie „AGB“.", firstError("agb", "false"));

        // The list is not filled here, so the empty daytime list is the only error. getFirstError
        // gives the raw caption and message key rather than formatted text.
        Form frm = registration();
        frm.validate();
        assertEquals("Tageszeit", frm.getFirstError().caption);
        assertEquals("notempty", frm.getFirstError().message);

        ((ListField) frm.getField("daytime")).values.add("abends");
        frm.validate();
        assertTrue(frm.isValid());
        // With no errors, the formatted first error is null.
        assertNull(frm.getFirstErrorString(""));
    }
}
