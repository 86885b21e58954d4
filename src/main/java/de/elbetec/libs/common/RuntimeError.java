/*
 * An unchecked exception that carries a numeric code beside the message, so it can be thrown
 * without being declared and handlers can branch on code and severity.
 */
package de.elbetec.libs.common;

/**
 * A runtime failure with a numeric code (for reports) and a message; a severity may tell that
 * the app can go on.
 */
public class RuntimeError extends RuntimeException {

    public enum Severity {
        RECOVERABLE
    }

    public final int code;
    /** Null when not given. */
    public final Severity severity;

    public RuntimeError(int code, String message) {
        this(code, message, null);
    }

    public RuntimeError(int code, String message, Severity severity) {
        super(message);
        this.code = code;
        this.severity = severity;
    }
}
