/*
 * Member whose current value is read through get without arguments.
 */
package reflect;

public interface Property extends Member, functions.NullaryFunction {
    Object get();
}
