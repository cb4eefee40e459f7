/*
 * Guards that throw PRException with the given message when a check fails, for errors in what the
 * caller supplied.
 */
package shz.core.msg;

import shz.core.NullHelp;
import shz.core.PRException;

/**
 * 客户端失败信息
 */
public final class ClientFailureMsg {
    private ClientFailureMsg() {throw new IllegalStateException();}

    /**
     * The format is applied only when obj is null.
     */
    public static void requireNonNull(Object obj, String format, Object... args) {
        if(obj == null) {
            throw PRException.of(String.format(format, args));
        }
    }

    public static void requireNonEmpty(String[] array, String message) {
        // A null or zero-length array fails; blank elements still pass.
        requireNon(NullHelp.isEmpty(array), message);
    }

    /**
     * Throws when the condition holds.
     */
    public static void requireNon(boolean condition, String message) {
        if(condition) {
            throw PRException.of(message);
        }
    }
}
