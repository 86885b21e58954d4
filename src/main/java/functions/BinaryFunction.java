package functions;

/**
 * Marker for a function of two arguments.
 */
public interface BinaryFunction {
}
