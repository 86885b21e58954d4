/*
 * Reads an XML string into a tree of plain mutable nodes through the DOM parser, then serves
 * lookups by tag and by name over that tree and writes it back out as XML. parse builds the DOM,
 * and fromElement copies each element's attributes, direct text and child elements recursively,
 * linking each child to its parent through addChild. Named lookups try the first child element
 * with that tag before an attribute. The many methods with the same result all route to
 * getAttribute, getChildren, getChild or optString.
 */
package xml;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML element read into plain fields: tag, attributes (in document order), trimmed text and
 * child elements. Named values are read from a child element's text, else from an attribute.
 */
public class FormNode {
    /**
     * tagName, tag and name all start as the element's tag; lookups and output use tagName only.
     */
    public String tagName;
    public String tag;
    public String name;
    /**
     * fromElement sets text and value to the same trimmed text; optString reads text, not value.
     */
    public String text = "";
    public String value = "";
    public Map<String, String> attributes = new LinkedHashMap<>();
    public List<FormNode> children = new ArrayList<>();
    /**
     * Set only through addChild or setParent; nodes put into the children list directly keep a
     * null parent.
     */
    public FormNode parent;

    public FormNode(String tag) {
        this.tagName = tag;
        this.tag = tag;
        this.name = tag;
    }

    /** The root element of the document, or null when it cannot be parsed. */
    public static FormNode parse(String xml) {
        return parse(xml, "UTF-8");
    }

    /**
     * Any failure, including an unknown charset name or malformed XML, is logged and gives null,
     * as does a null string.
     */
    public static FormNode parse(String xml, String charset) {
        if (xml == null) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(Charset.forName(charset))));
            return fromElement(doc.getDocumentElement());
        } catch (Exception e) {
            Log.e("xml:", "cannot parse: " + e.getMessage());
            return null;
        }
    }

    private static FormNode fromElement(Element element) {
        FormNode node = new FormNode(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        // Attributes are copied in the order the DOM's NamedNodeMap lists them.
        for (int i = 0; i < attrs.getLength(); i++) {
            node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node.addChild(fromElement((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        node.text = text.toString().trim();
        node.value = node.text;
        return node;
    }

    // --- attributes

    /** Null when absent. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getAttribute(String name, String def) {
        String v = attributes.get(name);
        return v != null ? v : def;
    }

    public String getAttr(String name, String def) {
        return getAttribute(name, def);
    }

    public String getAttrOrNull(String name) {
        return attributes.get(name);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttr(String name, String value) {
        setAttribute(name, value);
    }

    // --- children

    public List<FormNode> getChildren() {
        // Returns the live list, so changing it changes the node without setting any parent.
        return children;
    }

    public List<FormNode> children() {
        return children;
    }

    public List<FormNode> getNodes() {
        return children;
    }

    /** Child elements with the tag, in document order. */
    public List<FormNode> getChildren(String tag) {
        // Direct children only, with an exact, case-sensitive tag match; always a new list, empty
        // when none match.
        List<FormNode> found = new ArrayList<>();
        for (FormNode child : children) {
            if (child.tagName.equals(tag)) {
                found.add(child);
            }
        }
        return found;
    }

    public List<FormNode> children(String tag) {
        return getChildren(tag);
    }

    public List<FormNode> getChildrenByName(String tag) {
        return getChildren(tag);
    }

    public List<FormNode> findChildren(String tag) {
        return getChildren(tag);
    }

    public List<FormNode> findAll(String tag) {
        return getChildren(tag);
    }

    public List<FormNode> getList(String tag) {
        return getChildren(tag);
    }

    /** The first child element with the tag, or null. */
    public FormNode getChild(String tag) {
        for (FormNode child : children) {
            if (child.tagName.equals(tag)) {
                return child;
            }
        }
        return null;
    }

    public FormNode child(String tag) {
        return getChild(tag);
    }

    public void addChild(FormNode node) {
        children.add(node);
        node.setParent(this);
    }

    public void setParent(FormNode node) {
        parent = node;
    }

    // --- named values

    /** Whether a child element or an attribute of that name is there. */
    public boolean has(String name) {
        return getChild(name) != null || hasAttribute(name);
    }

    /** The text of the named child element, else the named attribute, else def. */
    public String optString(String name, String def) {
        // A child element wins over an attribute and gives its trimmed text even when that is
        // empty; def comes back only when neither exists, e.g. for <p name="a"><name>b</name></p>,
        // optString("name", "x") is "b".
        FormNode child = getChild(name);
        if (child != null) {
            return child.text;
        }
        return getAttribute(name, def);
    }

    public String getString(String name) {
        return optString(name, "");
    }

    public String getValue(String name) {
        return optString(name, "");
    }

    public String childText(String name) {
        return optString(name, "");
    }

    public String text(String name) {
        return optString(name, "");
    }

    /** Whether the node holds anything: text, attributes or children. */
    public boolean exists() {
        // Whitespace-only text was trimmed away at parse time, so <a> </a> counts as not existing.
        return !text.isEmpty() || !attributes.isEmpty() || !children.isEmpty();
    }

    // --- output

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(tagName);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Attribute values are escaped and double-quoted; attribute names are written as
            // stored.
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        // A node with no text and no children is always written self-closing.
        if (text.isEmpty() && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        // The text is written once, ahead of all children, so text that sat between child elements
        // comes out joined in front of them, e.g. <a>x<b/>z</a> is written as <a>xz<b/></a>.
        sb.append('>').append(escape(text));
        for (FormNode child : children) {
            child.write(sb);
        }
        sb.append("</").append(tagName).append('>');
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped again;
        // "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
