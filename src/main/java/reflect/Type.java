/*
 * Annotated type marker that declares no members of its own.
 */
package reflect;

public interface Type extends Annotated {
}
