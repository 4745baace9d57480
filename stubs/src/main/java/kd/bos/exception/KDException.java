// Plain stand-in of the host platform's exception: carries an error code; the message is the code's message formatted.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
