package base;

/**
 * Marker for a function type.
 */
public interface FunctionType {
}
