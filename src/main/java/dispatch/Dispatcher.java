package dispatch;

/**
 * Where the settings' work is dispatched.
 */
public interface Dispatcher {
}
