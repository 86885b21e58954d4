/*
 * Member invocable with a receiver and a value, exposing its accessor function.
 */
package reflect;

import functions.BinaryFunction;

public interface Accessor extends Member, BinaryFunction {
    AccessorFunction getAccessor();
    Object invoke(Object receiver, Object value);
    interface AccessorFunction extends Function, BinaryFunction {}
}
