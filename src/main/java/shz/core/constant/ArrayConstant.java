/*
 * Shared zero-length arrays for callers that need an empty array without allocating one.
 */
package shz.core.constant;

/**
 * 数组常量
 */
public final class ArrayConstant {
    private ArrayConstant() {throw new IllegalStateException();}

    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
