/*
 * Callable member: invoked positionally through call or by named arguments through callBy, with
 * signature, visibility and modifier queries.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
    Object callBy(Map args);

    Object call(Object... args);

    Type getReturnType();

    List getTypeParameters();

    List getParameters();

    Visibility getVisibility();

    boolean isFinal();

    boolean isOpen();

    boolean isAbstract();
}
