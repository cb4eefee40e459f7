package shz.core.constant;

/**
 * 空值常量
 */
public final class NullConstant {
    private NullConstant() {throw new IllegalStateException();}

    /**
     * The sentinel for "no value", where null is itself a value.
     */
    public static final Object OBJECT = new Object();
}
