/*
 * Unchecked exception carrying a non-Throwable failure payload; a null payload gives the message
 * "null".
 */
package app.result;

public class ResultException extends RuntimeException {

    public final Object payload;

    public ResultException(Object payload) {
        super(payload + "");
        this.payload = payload;
    }
}
