/*
 * Formats a failure message with String.format and returns it without throwing.
 */
package shz.core.msg;

/**
 * 服务端失败信息
 */
public final class ServerFailureMsg {
    private ServerFailureMsg() {throw new IllegalStateException();}

    public static String fail(String format, Object... args) {
        return String.format(format, args);
    }
}
