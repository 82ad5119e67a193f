/*
 * Carries the HTTP status code of a response rejected for its status.
 */
package net.belvevo.exception;

public class HttpStatusException extends Exception {
    public final int code;

    public HttpStatusException(int code) {
        super("HTTP status " + code);
        this.code = code;
    }
}
