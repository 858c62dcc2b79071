package reflect;

/**
 * Declares nothing of its own, so annotations are the only data it exposes.
 */
public interface TypeRef extends kotlin.reflect.KAnnotatedElement {
}
