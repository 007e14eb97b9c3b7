// Stand-in for the platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    /** The code's message with the arguments filled in. */
    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : java.text.MessageFormat.format(code.getMessage(), args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : code.getMessage(), cause);
    }
}
