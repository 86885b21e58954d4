/*
 * Holds a set of RxJava disposables that are disposed together, and serves as both the RxJava
 * container and another container interface. The set is created on the first add and read or
 * replaced only under the instance lock. The volatile disposed flag is read once without the lock
 * as a fast path, then checked again under the lock. After dispose the container is terminal: add
 * disposes its argument at once, and remove and size report nothing. Held items are disposed from
 * a detached snapshot, outside the lock.
 */
package app.core;

import android.util.Log;

import disposable.DisposableContainer;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CompositeDisposable implements Disposable, DisposableContainer,
        io.reactivex.rxjava3.disposables.DisposableContainer {
    /**
     * Null until the first add, and null again after clear or dispose.
     */
    private HashSet disposables;
    private volatile boolean disposed;

    /**
     * Works on an array snapshot, so one failing dispose does not stop the rest. throwIfFatal
     * rethrows fatal errors at once, and other errors are collected.
     */
    private void disposeAll(HashSet set) {
        if (set == null) {
            return;
        }
        Object[] arr = set.toArray();
        List errors = null;
        for (Object o : arr) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable err) {
                    Exceptions.throwIfFatal(err);
                    if (errors == null) {
                        errors = new ArrayList();
                    }
                    errors.add(err);
                }
            }
        }
        if (errors != null) {
            // One error is rethrown by itself; two or more are thrown together as one
            // CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow((Throwable) errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public boolean remove(Disposable disposable) {
        if (disposed) {
            return false;
        }
        // Checked again under the lock because dispose may run between the unlocked read and
        // taking the lock.
        synchronized (this) {
            if (disposed) {
                return false;
            }
            HashSet set = disposables;
            if (set == null || !set.remove(disposable)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Removes without disposing, as remove does; RxJava calls it when an observer it was given
     * this container for terminates.
     */
    @Override
    public boolean delete(Disposable disposable) {
        return remove(disposable);
    }

    @Override
    public boolean removeAndDispose(Disposable disposable) {
        // Disposes only what this container actually held. An unknown disposable is left untouched
        // and false is returned.
        if (remove(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean add(Disposable disposable) {
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet set = disposables;
                    if (set == null) {
                        set = new HashSet();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // Reached only after the container is disposed. The argument is disposed here so it cannot
        // outlive the container, and false tells the caller it was not kept.
        disposable.dispose();
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        HashSet set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // Setting the flag and detaching the set under the lock makes a concurrent add see
            // disposed and dispose its own argument. The detached items are then disposed outside
            // the lock.
            disposed = true;
            set = disposables;
            disposables = null;
        }
        disposeAll(set);
    }

    /**
     * Disposes every held disposable and empties the container, which stays usable.
     */
    public void clear() {
        if (disposed) {
            return;
        }
        HashSet set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // Unlike dispose, this leaves the disposed flag false, so a later add starts a fresh
            // set.
            set = disposables;
            disposables = null;
        }
        disposeAll(set);
    }

    /**
     * Iterates a copy of the set taken under the lock, so concurrent add, remove or dispose cannot
     * upset this scan.
     */
    public void clearDisposed() {
        HashSet delete = new HashSet();
        HashSet set;
        synchronized (this) {
            set = disposables != null ? new HashSet(disposables) : null;
        }
        if (set == null) {
            return;
        }
        Iterator it = set.iterator();

        while (it.hasNext()) {
            Object res = it.next();
            // Null entries are only logged and stay in the set; only elements whose isDisposed is
            // true are collected.
            if (res != null) {
                if (((Disposable) res).isDisposed()) {
                    delete.add(res);
                }
            } else {
                Log.d("Disposables", "resource is null");
            }
        }
        if (delete.size() > 0) {
            Log.d("Disposables", "deleting " + delete.size() + " disposed resources");
        }

        // removeAndDispose works on the live set, so an element that another thread removed in the
        // meantime is skipped. A collected element gets dispose called again.
        for (Object value : delete) {
            removeAndDispose((Disposable) value);
        }
    }

    /**
     * Returns 0 after dispose, before any add and after clear.
     */
    public int size() {
        if (disposed) {
            return 0;
        }
        synchronized (this) {
            if (disposed) {
                return 0;
            } else {
                HashSet set = disposables;
                return set != null ? set.size() : 0;
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
