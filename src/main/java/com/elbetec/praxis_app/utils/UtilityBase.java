/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.elbetec.praxis_app.utils;

public abstract class UtilityBase {
}
