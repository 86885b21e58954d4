package reflect;

/**
 * Marker for a member of a class.
 */
public interface Member {
}
