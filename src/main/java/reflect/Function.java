/*
 * Callable function that also reports infix, inline, external, operator and suspend modifiers.
 */
package reflect;

public interface Function extends Callable, base.FunctionType {
    boolean isInfix();

    boolean isInline();

    boolean isExternal();

    boolean isOperator();

    boolean isSuspend();
}
