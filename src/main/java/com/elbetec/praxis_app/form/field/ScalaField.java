/*
 * Configures a slider field as an eleven-step scale with the values "0" to "10", built with the
 * ScalaControl class. Three static lists hold per-step description texts, icon glyphs and colours.
 * They are filled once when the class loads, and each has eleven entries, matching positions 0 to
 * 10 of the source list. Each instance also carries its own subcaption.
 */
package com.elbetec.praxis_app.form.field;

import android.graphics.Color;

import app.core.Res;

import java.util.ArrayList;
import java.util.List;

public class ScalaField extends SliderField {

    /**
     * These lists are public, static and mutable, so every ScalaField instance sees the same
     * contents and any change made to them.
     */
    public static List<String> descriptions = new ArrayList<>();
    public static List<String> icons = new ArrayList<>();
    public static List<Integer> colors = new ArrayList<>();

    public String subcaption;

    static {
        descriptions.add(Res.getString("st_i_0"));
        descriptions.add(Res.getString("st_i_1"));
        descriptions.add(Res.getString("st_i_2"));
        descriptions.add(Res.getString("st_i_3"));
        descriptions.add(Res.getString("st_i_4"));
        descriptions.add(Res.getString("st_i_5"));
        descriptions.add(Res.getString("st_i_6"));
        descriptions.add(Res.getString("st_i_7"));
        descriptions.add(Res.getString("st_i_8"));
        descriptions.add(Res.getString("st_i_9"));
        descriptions.add(Res.getString("st_i_10"));

        icons.add("\uE82E");
        icons.add("\uE824");
        icons.add("\uE825");
        icons.add("\uE826");
        icons.add("\uE827");
        icons.add("\uE828");
        icons.add("\uE829");
        icons.add("\uE82A");
        icons.add("\uE82B");
        icons.add("\uE82C");
        icons.add("\uE82D");

        // Color.parseColor throws IllegalArgumentException for a string that is not a valid colour
        // such as "#RRGGBB". Such an exception here would make class initialization fail.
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
    }



    public ScalaField(String name, String subcaption, String value) {
        super(name, value);
        this.subcaption = subcaption;
        controlClass = "com.elbetec.praxis_app.form.control.ScalaControl";
        // Assigns a fresh list as the slider's source, holding the eleven step values as strings
        // in ascending order.
        this.source = new ArrayList<>();
        this.source.add("0");
        this.source.add("1");
        this.source.add("2");
        this.source.add("3");
        this.source.add("4");
        this.source.add("5");
        this.source.add("6");
        this.source.add("7");
        this.source.add("8");
        this.source.add("9");
        this.source.add("10");
    }
}
