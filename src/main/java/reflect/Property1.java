package reflect;

/**
 * A property read through one receiver, which get takes. It is also a Function1.
 */
public interface Property1 extends PropertyBase, kotlin.jvm.functions.Function1 {

    public interface Getter extends PropertyBase.Accessor, kotlin.jvm.functions.Function1 {
    }

    Getter getGetter();

    Object get(Object receiver);
}
