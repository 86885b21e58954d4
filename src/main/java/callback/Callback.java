package callback;

/**
 * A callback that a request handler invokes with its outcome.
 */
public interface Callback {
}
