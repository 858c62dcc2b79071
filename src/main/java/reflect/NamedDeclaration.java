package reflect;

/**
 * matches takes any Object, so callers are not limited to NamedDeclaration values.
 */
public interface NamedDeclaration extends Nameable, Annotated {
    String getFullName();

    String getName();

    boolean matches(Object value);
}
