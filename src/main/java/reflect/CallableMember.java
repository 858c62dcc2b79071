package reflect;

import java.util.List;
import java.util.Map;

/**
 * call takes the arguments positionally and callBy takes them as a Map. Both return the result as
 * a plain Object.
 */
public interface CallableMember extends kotlin.reflect.KAnnotatedElement {
    List getParameters();

    TypeRef getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();

    Object call(Object... args);

    Object callBy(Map args);
}
