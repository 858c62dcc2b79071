package reflect;

/**
 * Adds no members. It joins Property1 and PropertyBase under one type.
 */
public interface Property1Declaration extends Property1, PropertyBase {
}
