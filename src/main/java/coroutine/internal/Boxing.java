/*
 * Static helpers that turn boolean, int and long primitives into Boolean, Integer and Long
 * objects.
 */
package coroutine.internal;

public abstract class Boxing {
    public static final Boolean boxBoolean(boolean value) {
        return value;
    }

    public static final Integer boxInt(int value) {
        return new Integer(value);
    }

    public static final Long boxLong(long value) {
        return new Long(value);
    }
}
