package async;

/**
 * The continuation of an asynchronous call, handed to a request handler.
 */
public interface Continuation {
}
