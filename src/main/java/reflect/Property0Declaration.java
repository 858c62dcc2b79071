package reflect;

/**
 * Adds no members. It joins Property0 and PropertyBase under one type.
 */
public interface Property0Declaration extends Property0, PropertyBase {
}
