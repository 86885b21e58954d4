package com.facebook.yoga;

/** Position type of a node (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaPositionType {
    RELATIVE, ABSOLUTE
}
