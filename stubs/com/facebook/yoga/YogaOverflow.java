package com.facebook.yoga;

/** Overflow; SCROLL leaves the main axis unbounded for children (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaOverflow {
    VISIBLE, HIDDEN, SCROLL
}
