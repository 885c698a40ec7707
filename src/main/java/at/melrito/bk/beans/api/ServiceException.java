package at.melrito.bk.beans.api;

/**
 * An error answer of the API: its HTTP status code and the "error" text.
 */
public class ServiceException extends Exception {

    private final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
