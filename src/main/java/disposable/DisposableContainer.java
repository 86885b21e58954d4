/*
 * A contract for holding RxJava Disposable handles, so they can be removed with or without
 * disposing them.
 */
package disposable;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * A container of disposables: add, remove, or remove and dispose one.
 */
public interface DisposableContainer {
    boolean add(Disposable disposable);

    boolean remove(Disposable disposable);

    boolean removeAndDispose(Disposable disposable);
}
