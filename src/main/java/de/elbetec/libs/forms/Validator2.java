/*
 * Base for field validators. validate returns null when the field passes and an error string
 * otherwise, which FormField stores and later translates.
 */
package de.elbetec.libs.forms;

import java.util.HashMap;
import java.util.Map;

public abstract class Validator2 {
    public String type;
    public String message = "";
    public boolean stop = false;
    public Map properties = new HashMap<>();


    public Validator2() {
    }

    public abstract String validate(FormField field);

    protected String withDefault(String defaultMessage) {
        if (!message.isEmpty()) {
            return message;
        } else {
            return defaultMessage;
        }
    }

}
