/*
 * A single-value enum, so code can hand out a non-null placeholder meaning "nothing".
 */
package common;

/**
 * The result of a resolution that yields nothing.
 */
public enum NoResult {
    INSTANCE
}
