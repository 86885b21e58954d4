/*
 * Models one form field parsed from an XML node: its attributes, its validators and the errors
 * those validators produced. create picks the subclass from the type attribute. Fieldset.addField
 * then attaches the field to its form and fieldset through weak references. validate fills errors,
 * and isValid reads them. Error strings become display text by looking up resource keys that
 * combine form name, field name and error, formatted with the field's display title and subtitle.
 * The getNice methods translate texts as resource keys only when the attached form is marked
 * translated.
 */
package de.elbetec.libs.forms;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.Res;

import xml.FormNode;

import com.elbetec.praxis_app.extform.fields.CountryPickerFied;
import com.elbetec.praxis_app.extform.fields.DropdownField;
import com.elbetec.praxis_app.extform.fields.MetaquestionField;
import com.elbetec.praxis_app.extform.fields.NumberField;

import de.elbetec.libs.forms.fields.CaptionField2;
import de.elbetec.libs.forms.fields.CheckboxField2;
import de.elbetec.libs.forms.fields.RadioBoxField;
import de.elbetec.libs.forms.fields.RadioField2;
import de.elbetec.libs.forms.fields.StringField2;
import de.elbetec.libs.forms.fields.TextField2;

import de.elbetec.libs.forms.validators.EmailValidator2;
import de.elbetec.libs.forms.validators.EqualToValidator;
import de.elbetec.libs.forms.validators.LengthValidator2;
import de.elbetec.libs.forms.validators.MinMaxValidator;
import de.elbetec.libs.forms.validators.NotEmptyValidator;
import de.elbetec.libs.forms.validators.NotInFutureValidator2;

public class FormField {
    public boolean disabled = false;
    public boolean exportDisabled = false;
    public boolean noValue = false; // not included in the form's collected values
    public boolean locked = false;
    public String name = "";
    public String value = "";
    public String title = "";
    public String text = "";
    public String subtitle = "";
    public String type = "";
    public String control = "";
    public boolean showInfo = false;
    public String mode = "";
    public String maxChar = "";
    public int resolution = 1;
    /**
     * A visibility condition evaluated by Fieldset. While the condition hides the field, disabled
     * is true.
     */
    public String displayif = "";
    public List<String> errors = new ArrayList<>();
    public Map<String, String> properties = new HashMap<>();
    public List<Validator2> validators = new ArrayList<>();

    private WeakReference<Form2> form;
    private WeakReference<Fieldset> fieldset;

    /**
     * t must be non-null, because equals is called on it; any unlisted type gets a plain
     * FormField. After construction the type field is overwritten with t.
     */
    public static FormField create(String t, FormNode node) {
        FormField f;
        if (t.equals("string")) {
            f = new StringField2(node);
        } else if (t.equals("caption")) {
            f = new CaptionField2(node);
        } else if (t.equals("metaquestion")) {
            f = new MetaquestionField(node);
        } else if (t.equals("text")) {
            f = new TextField2(node);
        } else if (t.equals("radiobox")) {
            f = new RadioBoxField(node);
        } else if (t.equals("radio") || t.equals("radioscala") || t.equals("colorpicker")) {
            f = new RadioField2(node);
        } else if (t.equals("checkbox") || t.equals("multicheckbox") || t.equals("multiselect") || t.equals("checkboxspecial")) {
            f = new CheckboxField2(node);
        } else if (t.equals("number")) {
            f = new NumberField(node);
        } else if (t.equals("dropdown")) {
            f = new DropdownField(node);
        } else if (t.equals("countrypicker")) {
            f = new CountryPickerFied(node);
        } else {
            f = new FormField(node);
        }
        f.type = t;
        return f;
    }

    public static FormField create(FormNode node) {
        return create(node.getAttribute("type"), node);
    }

    /**
     * A null node leaves every default in place; absent attributes leave value, title and text
     * empty.
     */
    public FormField(FormNode root) {
        if (root == null)
            return;

        name = root.getAttribute("name");
        if (name == null) {
            name = "";
        }
        value = root.getAttribute("value", "");
        title = root.getAttribute("title", "");
        text = root.getAttribute("text", "");
        type = root.getAttribute("type");
        if (root.hasAttribute("control")) {
            control = root.getAttribute("control");
        }
        if (root.hasAttribute("mode")) {
            mode = root.getAttribute("mode");
        }
        if (root.hasAttribute("maxchar")) {
            maxChar = root.getAttribute("maxchar");
        }
        if (root.hasAttribute("resolution")) {
            // Integer.parseInt throws NumberFormatException if the attribute is not a whole
            // number.
            resolution = Integer.parseInt(root.getAttribute("resolution"));
        }
        if (root.hasAttribute("disabled")) {
            disabled = root.getAttribute("disabled").equals("true");
        }
        if (root.hasAttribute("export-disabled")) {
            exportDisabled = root.getAttribute("export-disabled").equals("true");
        }
        if (root.hasAttribute("displayif")) {
            displayif = root.getAttribute("displayif");
        }
        if (root.hasAttribute("subtitle")) {
            subtitle = root.getAttribute("subtitle");
        }
        // The field holds a reference to the node's own attribute map, and getNiceHint reads hint
        // from it.
        properties = root.attributes;
        List<FormNode> nodes = root.findChildren("validator");
        Validator2 v;
        String vt;
        for (FormNode innerRoot : nodes) {
            v = null;
            // Every validator node needs a type attribute. Types other than the six listed are
            // skipped without an error.
            vt = innerRoot.getAttribute("type");

            if (vt.equals("notempty")) {
                v = new NotEmptyValidator();
            } else if (vt.equals("email")) {
                v = new EmailValidator2();
            } else if (vt.equals("length")) {
                v = new LengthValidator2();
            } else if (vt.equals("equalTo")) {
                v = new EqualToValidator();
            } else if (vt.equals("minMax")) {
                v = new MinMaxValidator();
            } else if (vt.equals("notInFuture")) {
                v = new NotInFutureValidator2();
            }

            if (v != null) {
                v.type = vt;
                if (innerRoot.hasAttribute("message")) {
                    v.message = innerRoot.getAttribute("message");
                }
                if (innerRoot.hasAttribute("stop")) {
                    // When stop is true, validation of this field ends at this validator's first
                    // failure.
                    v.stop = innerRoot.getAttribute("stop").equals("true");
                }
                // Each validator keeps its node's full attribute map in properties.
                v.properties = innerRoot.attributes;
                validators.add(v);
            }
        }
    }

    /**
     * Tries the keys from most to least specific and uses the first one the resources contain. For
     * form "reg", field "email" and error "notempty", the order is reg_email_notempty,
     * reg_notempty, email_notempty, error_notempty. If none exists, the error text itself is
     * formatted. The arguments are the display title, the raw name and the display subtitle, in
     * that order.
     */
    private String translateMessage(String error) {
        Form2 form = getForm();
        // Without an attached form, or for a null error, the error is returned untranslated.
        if (error == null || form == null)
            return error;

        String[] spots = new String[]{
                form.name + "_" + name + "_" + error,
                form.name + "_" + error,
                name + "_" + error,
                "error_" + error
        };

        String set;
        for (int i = 0; i < spots.length; i++) {
            set = spots[i];
            if (Res.hasKey(set)) {
                error = set;
                break;
            }
        }
        String[] args = new String[]{
                getNiceTitle(),
                name,
                getNiceSubTitle(),
        };
        return Res.formatString(error, args);
    }

    public void addError(String error) {
        errors.add(error);
    }

    /**
     * Called by Fieldset.addField. Until then, getForm and getFieldset return null and no text is
     * translated.
     */
    public void attach(Form2 form, Fieldset fieldset) {
        this.form = new WeakReference<>(form);
        this.fieldset = new WeakReference<>(fieldset);
    }

    public void clearErrors() {
        // A new list is assigned, so a list obtained earlier from errors keeps its old entries.
        errors = new ArrayList<>();
    }

    public Fieldset getFieldset() {
        if (fieldset != null) {
            return fieldset.get();
        }
        return null;
    }

    /**
     * errors must not be empty, because ArrayList.get(0) throws otherwise; check isValid first.
     */
    public String getFirstError() {
        return errors.get(0);
    }

    public String getFirstNiceError() {
        return translateMessage(getFirstError());
    }

    public Form2 getForm() {
        if (form != null) {
            return form.get();
        }
        return null;
    }

    public List<String> getNiceErrors() {
        List<String> translated = new ArrayList<>();
        for (String error : errors) {
            translated.add(translateMessage(error));
        }
        return translated;
    }

    public String getNiceHint() {
        Form2 form = getForm();
        // The hint comes only from the node's attributes. With a translating form, its value is
        // used as a resource key.
        boolean translate = form != null && form.translated;
        if (properties.containsKey("hint")) {
            String hint = properties.get("hint");
            if (translate) {
                return Res.getString(hint);
            } else {
                return hint;
            }
        } else {
            return "";
        }
    }

    public String getNiceSubTitle() {
        Form2 form = getForm();
        boolean translate = form != null && form.translated;

        // Empty texts are returned as they are and never looked up.
        if (translate && !subtitle.equals("")) {
            return Res.getString(subtitle);
        } else {
            return subtitle;
        }
    }

    public String getNiceText() {
        Form2 form = getForm();
        boolean translate = form != null && form.translated;

        if (translate && !text.equals("")) {
            return Res.getString(text);
        } else {
            Log.d("titleGetNiceTitle", text);
            return text;
        }
    }

    public String getNiceTitle() {
        Form2 form = getForm();
        boolean translate = form != null && form.translated;

        if (translate && !title.equals("")) {
            return Res.getString(title);
        } else {
            Log.d("titleGetNiceTitle", title);
            return title;
        }
    }

    /**
     * Also true when validate has never run, because errors starts empty.
     */
    public boolean isValid() {
        return errors.size() == 0;
    }

    /**
     * Starts from a fresh error list on each call. A disabled field, including one hidden by its
     * displayif, gets no errors, so it never blocks the form. Each validator returns null to pass
     * or an error string to fail, and errors keep the validators' order.
     */
    public void validate() {
        errors = new ArrayList<>();
        if (!disabled) {
            String e;
            for (Validator2 v : validators) {
                e = v.validate(this);
                if (e != null) {
                    errors.add(e);
                    if (v.stop) {
                        break;
                    }
                }
            }
        }
    }
}
