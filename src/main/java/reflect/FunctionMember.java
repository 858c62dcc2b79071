package reflect;

/**
 * As a kotlin.Function, a member can be passed wherever a Kotlin function value is expected.
 */
public interface FunctionMember extends CallableMember, kotlin.Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
