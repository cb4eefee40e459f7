/*
 * Unchecked exception made through the of factories, wrapping either a message or a cause; the
 * protected constructors leave room for subclasses.
 */
package shz.core;

/**
 * 运行时异常
 */
public class PRException extends RuntimeException {
    protected PRException(String message) {
        super(message);
    }

    protected PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(String message) {
        return new PRException(message);
    }

    public static PRException of(Throwable cause) {
        return new PRException(cause);
    }
}
