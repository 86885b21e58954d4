/*
 * Lacks Yoga's COLUMN_REVERSE and ROW_REVERSE.
 */
package com.facebook.yoga;

/** Main axis of a container (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaFlexDirection {
    COLUMN, ROW
}
