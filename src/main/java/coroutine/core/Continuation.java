package coroutine.core;

/**
 * Interface representing a continuation after a suspension point.
 */
public interface Continuation {

    /**
     * Return the context of this continuation.
     */
    public CoroutineContext getContext();

    /**
     * Resume the execution of the corresponding coroutine passing successful or failed [result] as the return value of the last suspension point.
     */
    public void resumeWith(Object result);
}
