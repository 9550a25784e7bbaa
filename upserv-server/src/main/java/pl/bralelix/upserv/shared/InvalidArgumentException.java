package pl.bralelix.upserv.shared;

/**
 * Thrown when a header field, version or language definition does not match its expected form.
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(Throwable cause) {
        super(cause);
    }
}
