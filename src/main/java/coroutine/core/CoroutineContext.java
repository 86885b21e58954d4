package coroutine.core;

/**
 * The context a coroutine runs in.
 */
public interface CoroutineContext {
}
