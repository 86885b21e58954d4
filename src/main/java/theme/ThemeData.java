package theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CSS-like theme: rules {@code selector, selector { property: value; ... }} with block
 * comments. A selector and a style section are a type and classes, e.g. {@code label.colored} or
 * {@code .darkBar}. The style of a section merges every rule whose type is absent or the same and
 * whose classes the section all has; more specific rules (type and classes counted) win, and of
 * equal ones the later.
 */
public class ThemeData {
    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

    private static class Rule {
        final String type;
        final Set<String> classes;
        final Map<String, String> properties;

        Rule(String selector, Map<String, String> properties) {
            String[] parts = selector.split("\\.", -1);
            this.type = parts[0];
            this.classes = new HashSet<>(Arrays.asList(parts).subList(1, parts.length));
            this.properties = properties;
        }

        int specificity() {
            return (type.isEmpty() ? 0 : 1) + classes.size();
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    public ThemeData(String content) {
        Matcher m = RULE.matcher(content.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (m.find()) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (String declaration : m.group(2).split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    properties.put(declaration.substring(0, colon).trim(), unquote(declaration.substring(colon + 1).trim()));
                }
            }
            for (String selector : m.group(1).split(",")) {
                if (!selector.trim().isEmpty()) {
                    rules.add(new Rule(selector.trim(), properties));
                }
            }
        }
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** The merged properties of the section; empty when no rule applies. */
    public Map<String, String> getStyle(String section) {
        Rule wanted = new Rule(section, null);
        List<Rule> matching = new ArrayList<>();
        for (Rule rule : rules) {
            if ((rule.type.isEmpty() || rule.type.equals(wanted.type)) && wanted.classes.containsAll(rule.classes)) {
                matching.add(rule);
            }
        }
        // A stable sort keeps file order among rules of equal specificity.
        matching.sort((a, b) -> Integer.compare(a.specificity(), b.specificity()));
        Map<String, String> style = new LinkedHashMap<>();
        for (Rule rule : matching) {
            style.putAll(rule.properties);
        }
        return style;
    }
}
