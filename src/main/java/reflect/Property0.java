package reflect;

/**
 * A property read without a receiver. As a Function0 it can be invoked with no arguments.
 */
public interface Property0 extends PropertyBase, kotlin.jvm.functions.Function0 {

    public interface Getter extends PropertyBase.Accessor, kotlin.jvm.functions.Function0 {
    }

    Object getDelegate();

    Getter getGetter();

    Object get();
}
