/*
 * Declares an empty abstract class holding no state or methods.
 */
package com.elbetec.praxis_app.utils;

public abstract class UtilityMarker {
}
