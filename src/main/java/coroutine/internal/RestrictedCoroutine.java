package coroutine.internal;

import coroutine.core.Continuation;
import coroutine.core.CoroutineContext;
import coroutine.core.EmptyCoroutineContext;

/**
 * Base class for coroutines with restricted suspension, which always run in the empty context.
 */
public abstract class RestrictedCoroutine extends AbstractCoroutine {

    public RestrictedCoroutine(Continuation completion) {
        super(completion);
        // A null completion passes this check. Any other completion must already use the empty
        // context, or construction throws after super has run.
        if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
