/*
 * Keeps a list of raw entry strings and derives keys and captions from them on each call. Each
 * entry is split at the first split separator, if there is one. Filtering only stores lowercased
 * text; getDataMap applies it every time it is called. getData ignores the filter and returns the
 * raw entries, so getSerializedSource passes on the full, unsplit list.
 */
package com.elbetec.praxis_app.form.control.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A source of plain strings. Each string is its own key and caption, or with a split separator
 * "key&lt;separator&gt;caption".
 */
public class StringsSource extends Source {

    private final List<String> strings;
    private String filterText = "";

    public StringsSource(List<String> strings) {
        // The given list is used directly, so addItem and removeItem change the caller's list too.
        this.strings = strings;
        this.serializable = true;
    }

    public StringsSource setSplitSeparator(String splitSeparator) {
        this.splitSeparator = splitSeparator;
        return this;
    }

    private String[] keyAndCaption(String entry) {
        if (splitSeparator != null && !splitSeparator.isEmpty() && entry.contains(splitSeparator)) {
            // Pattern.quote makes the separator literal even if it contains regex characters, and
            // the limit of 2 splits only at the first occurrence. Example: with separator "|",
            // "7|Foo|Bar" gives key "7" and caption "Foo|Bar".
            return entry.split(Pattern.quote(splitSeparator), 2);
        }
        // With no separator, or one that does not occur in the entry, the whole entry is both key
        // and caption.
        return new String[]{entry, entry};
    }

    @Override
    public void refreshSource() {
    }

    @Override
    public int getCount() {
        return getDataMap().size();
    }

    /**
     * Keeps the entries whose caption contains the text, ignoring case; an empty text keeps all.
     */
    @Override
    public void doFilter(String filterText) {
        // Stored already lowercased; getDataMap compares it with lowercased captions.
        this.filterText = filterText.trim().toLowerCase(Locale.GERMANY);
    }

    @Override
    public Map<String, String> getDataMap() {
        // LinkedHashMap keeps the list order. For entries with the same key, the later caption
        // wins but keeps the first entry's position. Example: "1|A", "1|B" give {1=B}.
        Map<String, String> result = new LinkedHashMap<>();
        for (String entry : strings) {
            String[] kc = keyAndCaption(entry);
            // An empty filter is contained in every caption, so all entries are kept.
            if (kc[1].toLowerCase(Locale.GERMANY).contains(filterText)) {
                result.put(kc[0], kc[1]);
            }
        }
        return result;
    }

    @Override
    public List<String> getData() {
        return new ArrayList<>(strings);
    }

    /**
     * An entry already in the list is not added twice.
     */
    @Override
    public void addItem(String item) {
        // Only exact duplicates are caught; "x" and "x|X" can both be in the list.
        if (!strings.contains(item)) {
            strings.add(item);
        }
    }

    @Override
    public void removeItem(String key) {
        // Removes every entry with that key, not just the first.
        strings.removeIf(entry -> keyAndCaption(entry)[0].equals(key));
    }
}
