package reflect;

/**
 * Represents a visibility modifier.
 */
public enum Visibility {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

}
