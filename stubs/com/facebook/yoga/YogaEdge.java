/*
 * Lacks Yoga's START and END edges.
 */
package com.facebook.yoga;

/** Edges for margin, padding and position (stand-in for Yoga's enum; see YogaNodeJNIBase). */
public enum YogaEdge {
    LEFT, TOP, RIGHT, BOTTOM, HORIZONTAL, VERTICAL, ALL
}
