package com.facebook.yoga;

/** Line wrapping (stored; the stand-in lays out a single line) (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaWrap {
    NO_WRAP, WRAP
}
