package app.log;

/**
 * A status as it is logged: its code and the text of the status it was taken from.
 */
public final class StatusMessage implements StatusCode {
    public final int code;
    public final String text;

    private StatusMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public static StatusMessage from(StatusCode status) {
        if (status instanceof StatusMessage) {
            return (StatusMessage) status;
        }
        return new StatusMessage(status.getCode(), String.valueOf(status));
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "status=" + code + " (" + text + ")";
    }
}
