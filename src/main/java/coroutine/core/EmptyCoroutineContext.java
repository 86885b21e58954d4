/*
 * An enum singleton, so the empty context never needs further instances.
 */
package coroutine.core;

/**
 * The context with no elements.
 */
public enum EmptyCoroutineContext implements CoroutineContext {
    INSTANCE
}
