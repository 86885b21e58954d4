/*
 * Shared static helpers for the joint maps: fixed colours parsed once when the class loads, and
 * prefix checks that tell which hand or foot a set of locations touches.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.graphics.Color;

import java.util.Set;

/**
 * Colours of the joint maps, and which part of the body a location belongs to. Locations are
 * named by part: hr_ (right hand), hl_ (left hand), fr_ (right foot), fl_ (left foot).
 */
public class RheumaRouter {
    public static int checkedColor = Color.parseColor("#BF031A");
    public static int uncheckedColor = Color.parseColor("#FFFFFF");
    public static int lineColor = Color.parseColor("#979797");
    public static int shapeColor = Color.parseColor("#E6E6E6");

    /**
     * Returns true as soon as one non-null value starts with prefix, and false for an empty set.
     * For example, {hr_1, fl_3} makes hasRightHand and hasLeftFoot true and the other two checks
     * false.
     */
    private static boolean hasPrefix(Set<String> values, String prefix) {
        for (String v : values) {
            if (v != null && v.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRightHand(Set<String> values) {
        return hasPrefix(values, "hr_");
    }

    public static boolean hasLeftHand(Set<String> values) {
        return hasPrefix(values, "hl_");
    }

    public static boolean hasRightFoot(Set<String> values) {
        return hasPrefix(values, "fr_");
    }

    public static boolean hasLeftFoot(Set<String> values) {
        return hasPrefix(values, "fl_");
    }
}
