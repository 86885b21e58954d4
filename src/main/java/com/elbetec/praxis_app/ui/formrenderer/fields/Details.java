/*
 * Form field type whose class holds four parallel static lists, filled once when the class is
 * loaded, each with eleven entries at indices 0 to 10. Position i pairs a description and a color
 * read from resource keys ending in i, an icon glyph string, and the source string for i itself.
 * The constructor only hands the node to FormField, so every instance sees the same shared lists.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.graphics.Color;

import app.core.Res;

import xml.FormNode;

import de.elbetec.libs.forms.FormField;

import java.util.ArrayList;
import java.util.List;

public class Details extends FormField {

    /**
     * Public and mutable and shared by all readers; keeping the index pairing intact needs all
     * four lists changed together.
     */
    public static List<String> descriptions = new ArrayList<>();
    public static List<String> source = new ArrayList<>();
    public static List<String> icons = new ArrayList<>();
    public static List<Integer> colors = new ArrayList<>();

    static {
        descriptions.add(Res.getString("st1_i_0"));
        descriptions.add(Res.getString("st1_i_1"));
        descriptions.add(Res.getString("st1_i_2"));
        descriptions.add(Res.getString("st1_i_3"));
        descriptions.add(Res.getString("st1_i_4"));
        descriptions.add(Res.getString("st1_i_5"));
        descriptions.add(Res.getString("st1_i_6"));
        descriptions.add(Res.getString("st1_i_7"));
        descriptions.add(Res.getString("st1_i_8"));
        descriptions.add(Res.getString("st1_i_9"));
        descriptions.add(Res.getString("st1_i_10"));

        icons.add("\ue82e");
        icons.add("\ue824");
        icons.add("\ue825");
        icons.add("\ue826");
        icons.add("\ue827");
        icons.add("\ue828");
        icons.add("\ue829");
        icons.add("\ue82a");
        icons.add("\ue82b");
        icons.add("\ue82c");
        icons.add("\ue82d");

        // Each color resource must hold a string Color.parseColor accepts, such as #RRGGBB;
        // otherwise it throws IllegalArgumentException and class initialisation fails.
        colors.add(Color.parseColor(Res.getString("st_ic_0")));
        colors.add(Color.parseColor(Res.getString("st_ic_1")));
        colors.add(Color.parseColor(Res.getString("st_ic_2")));
        colors.add(Color.parseColor(Res.getString("st_ic_3")));
        colors.add(Color.parseColor(Res.getString("st_ic_4")));
        colors.add(Color.parseColor(Res.getString("st_ic_5")));
        colors.add(Color.parseColor(Res.getString("st_ic_6")));
        colors.add(Color.parseColor(Res.getString("st_ic_7")));
        colors.add(Color.parseColor(Res.getString("st_ic_8")));
        colors.add(Color.parseColor(Res.getString("st_ic_9")));
        colors.add(Color.parseColor(Res.getString("st_ic_10")));

        // Source values are the decimal strings of their own indices, so source.get(3) is "3".
        source.add("0");
        source.add("1");
        source.add("2");
        source.add("3");
        source.add("4");
        source.add("5");
        source.add("6");
        source.add("7");
        source.add("8");
        source.add("9");
        source.add("10");
    }

    public Details(FormNode n) {
        super(n);
    }
}
