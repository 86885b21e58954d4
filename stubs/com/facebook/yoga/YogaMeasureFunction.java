package com.facebook.yoga;

/** Measures a leaf node (stand-in for Yoga's interface; see YogaNodeJNIBase). */
public interface YogaMeasureFunction {
    /** Returns the size packed by {@link YogaMeasureOutput#make(float, float)}. */
    long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}
