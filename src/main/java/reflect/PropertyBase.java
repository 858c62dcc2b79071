package reflect;

public interface PropertyBase extends CallableMember {

    /**
     * Accessors are FunctionMembers, so getters expose the same flags and call methods as
     * functions.
     */
    public interface Accessor extends FunctionMember {
    }

    boolean isConst();

    boolean isLateinit();
}
