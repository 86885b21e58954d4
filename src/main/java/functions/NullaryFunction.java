package functions;

/**
 * Marker for a function of no arguments.
 */
public interface NullaryFunction {
}
