/*
 * Base for the entries a list field offers. Subclasses provide the key-to-caption map, already
 * narrowed by the last doFilter call. By default getData and getSerializedSource are derived from
 * that map, while addItem and removeItem do nothing, so a source that cannot be edited ignores
 * them.
 */
package com.elbetec.praxis_app.form.control.list;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entries a list field picks from: key to caption, in list order, narrowed by doFilter.
 * A serializable source travels to ListVariantsActivity as its data (getData); any other is
 * rebuilt there from its class name and reports back to the activity when loaded.
 */
public abstract class Source {

    /**
     * Separates the entries in getSerializedSource; ListVariantsActivity returns the list joined
     * with it as "updatedlist".
     */
    public static final String SERIALIZE_SEPARATOR = " [§|§] ";

    /**
     * When true the source's data itself is passed on; when false it must be rebuilt elsewhere.
     */
    public boolean serializable = false;
    public WeakReference<Activity> activity;
    public String caption;
    public String subcaption;
    public String splitSeparator;
    public String prefix;

    public abstract void refreshSource();

    public abstract int getCount();

    public abstract void doFilter(String filterText);

    public abstract Map<String, String> getDataMap();

    /**
     * Captions in map order, so with the default the result is filtered by doFilter.
     */
    public List<String> getData() {
        return new ArrayList<>(getDataMap().values());
    }

    /**
     * Ignores the item unless a subclass overrides it.
     */
    public void addItem(String item) {
    }

    public void removeItem(String key) {
    }

    public String getSerializedSource() {
        // Example: the entries "a" and "b" give "a [§|§] b".
        return String.join(SERIALIZE_SEPARATOR, getData());
    }
}
