/*
 * A form caption built from a parsed node; the constructor collects the link children once into an
 * insertion-ordered map, so views get them in document order.
 */
package de.elbetec.libs.forms.fields;

import de.elbetec.libs.forms.FormField;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.FormNode;

/**
 * Caption (also used for metaquestions): holds no value, only text and the links of its
 * {@code <link url="...">text</link>} children, by URL in document order.
 */
public class CaptionField2 extends FormField {
    public Map<String, String> links = new LinkedHashMap<>();

    public CaptionField2(FormNode node) {
        super(node);
        noValue = true;
        // A null node gives a caption with no links.
        if (node != null) {
            for (FormNode link : node.getChildren("link")) {
                // A link without a url attribute is keyed by the empty string; links sharing a URL
                // keep the first position but take the last text.
                links.put(link.getAttribute("url", ""), link.text);
            }
        }
    }
}
