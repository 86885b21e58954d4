package coroutine.intrinsics;

/**
 * Possible states of the coroutine.
 */
public enum CoroutineSingletons {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    /**
     * Enum constructors are implicitly private; these constants carry no state.
     */
    CoroutineSingletons() {
    }
}
