/*
 * Contract for handling a parameter map, with success and error callbacks and a continuation.
 */
package app.config;

import async.Continuation;
import callback.Callback;

import java.util.Map;

public interface RequestHandler {
    Object handle(Map parameters, Callback success, Callback error, Continuation request);
}
