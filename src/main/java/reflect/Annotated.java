package reflect;

/**
 * Marker for an element that can carry annotations.
 */
public interface Annotated {
}
