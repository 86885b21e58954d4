/*
 * Lacks the intValue and fromInt conversions of Yoga's enum.
 */
package com.facebook.yoga;

/** Whether a node takes part in the layout (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaDisplay {
    FLEX, NONE
}
