/*
 * Lacks Yoga's SPACE_EVENLY.
 */
package com.facebook.yoga;

/** Distribution of children along the main axis (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaJustify {
    FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN, SPACE_AROUND
}
