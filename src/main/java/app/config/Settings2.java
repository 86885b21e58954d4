/*
 * Settings contract that exposes a flag, a ratio and a dispatcher, and resolves a value from a
 * continuation.
 */
package app.config;

import async.Continuation;
import common.NoResult;
import dispatch.Dispatcher;

public interface Settings2 {
    Boolean isEnabled();

    Double getRatio();

    Dispatcher getDispatcher();

    Object resolve(Continuation request);

    abstract class Defaults {
        /**
         * Ignores both arguments and always returns the shared NoResult instance.
         */
        public static Object fallback(Settings2 settings, Continuation request) {
            return NoResult.INSTANCE;
        }
    }
}
