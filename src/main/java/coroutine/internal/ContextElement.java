/*
 * Declares a single accessor that returns an element of this same interface type.
 */
package coroutine.internal;

public interface ContextElement {
    ContextElement getElement();
}
