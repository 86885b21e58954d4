/*
 * Lacks the intValue and fromInt conversions of Yoga's enum.
 */
package com.facebook.yoga;

/** How a measured size is bounded (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaMeasureMode {
    UNDEFINED, EXACTLY, AT_MOST
}
