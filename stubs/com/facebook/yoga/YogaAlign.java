/*
 * Lacks Yoga's BASELINE, SPACE_BETWEEN and SPACE_AROUND values.
 */
package com.facebook.yoga;

/** Alignment of children along the cross axis (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaAlign {
    AUTO, FLEX_START, CENTER, FLEX_END, STRETCH
}
