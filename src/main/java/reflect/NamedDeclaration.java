package reflect;

/**
 * matches takes any Object, so callers are not limited to NamedDeclaration values.
 */
public interface NamedDeclaration extends kotlin.reflect.KClassifier, kotlin.reflect.KAnnotatedElement {
    String getFullName();

    String getName();

    boolean matches(Object value);
}
