/*
 * Drives a state-machine coroutine. Each resumeWith feeds the last result into invokeSuspend, and
 * only a finished body passes its outcome on to completion, so continuations chain upward.
 */
package coroutine.internal;

import coroutine.core.Continuation;
import coroutine.intrinsics.CoroutineSingletons;

/**
 * A coroutine whose body is invokeSuspend. Resuming runs the body with the result of the last
 * suspension point; unless the body suspends again, its outcome resumes the completion.
 */
public abstract class AbstractCoroutine implements Continuation {
    protected final Continuation completion;

    public AbstractCoroutine(Continuation completion) {
        this.completion = completion;
    }

    protected abstract Object invokeSuspend(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome = invokeSuspend(result);
        // COROUTINE_SUSPENDED means the body is waiting, and forwarding it would resume the caller
        // before the body finishes; a null completion simply drops the outcome.
        if (outcome != CoroutineSingletons.COROUTINE_SUSPENDED && completion != null) {
            completion.resumeWith(outcome);
        }
    }
}
