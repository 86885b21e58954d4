/*
 * Converts flat string maps to and from single-level XML built with FormNode. It also turns an
 * error response node into an XmlException.
 */
package com.elbetec.praxis_app.utils;

import xml.FormNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLHelper {
    private static final String TAG = "XMLHelper";

    public static String mapToXML(Map<String, ?> map) {
        return mapToXML(map, "map");
    }

    /**
     * Returns null for an empty map or an empty root name. Each entry becomes one child element
     * named by its key, holding the value's toString, in the map's iteration order.
     */
    public static String mapToXML (Map<String, ?> map, String rootName) {
        if (map.size() == 0 || rootName.isEmpty())
            return null;

        final FormNode rootNode = new FormNode(rootName);
        for (final Map.Entry<String, ?> entry: map.entrySet()) {
            FormNode node = new FormNode(entry.getKey());
            node.value = entry.getValue().toString();

            rootNode.children.add(node);
            node.setParent(rootNode);
        }

        return rootNode.toString();
    }

    /**
     * Only the root's direct children go into a HashMap keyed by element name. An empty string or
     * a null parse result gives an empty map, and a repeated name keeps its last value.
     */
    public static Map<String, String> XMLtoMap(String xml) {
        final Map<String, String> map = new HashMap<String, String>();
        if (xml.isEmpty()) { return map; }

        final FormNode rootNode = FormNode.parse(xml);
        if (null != rootNode) {
            for (FormNode node: (List<FormNode>) rootNode.children) {
                // &amp; is replaced last, so "&amp;lt;" yields "&lt;" rather than "<".
                String value = node.value.replace("&gt;", ">")
                        .replace("&lt;", "<")
                        .replace("&quot;", "\"")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&");
                map.put(node.name, value);
            }
        }

        return map;
    }

    /**
     * Returns the exception rather than throwing it, or null when there is no error child. The
     * message is the first error value, and the code is the first error_code parsed as an int,
     * otherwise 0.
     */
    public static XmlException responseError(FormNode rootNode) {
        List<FormNode> errorNode = rootNode.getChildrenByName("error");
        List<FormNode> codeNode = rootNode.getChildrenByName("error_code");

        if (errorNode.size() > 0) {
            int code = 0;
            if (codeNode.size() > 0) {
                try {
                    code = Integer.parseInt(codeNode.get(0).value);
                } catch (NumberFormatException e) {
                    // a non-numeric code leaves it at 0
                }
            }
            return new XmlException(errorNode.get(0).value, code);
        }

        return null;
    }

    @SuppressWarnings("serial")
    public static class XmlException extends RuntimeException {
        public int code;

        public XmlException (String msg, int code) {
            super(msg);
            this.code = code;
        }
    }
}
