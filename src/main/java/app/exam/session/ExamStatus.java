/*
 * Exam lifecycle states, each with a stable numeric code that is used for serialization and
 * lookup.
 */
package app.exam.session;

public enum ExamStatus {
    NOT_STARTED(0),
    STARTING(1),
    STARTED(2),
    FINISHING(3),
    FINISHED(4),
    CANCELLING(5),
    CANCELLED(6);

    public final int code;

    ExamStatus(int code) {
        this.code = code;
    }

    /**
     * Linear scan by code, for example fromCode(4, x) returns FINISHED. An unknown code such as 9
     * returns defaultValue, which may be null.
     */
    public static ExamStatus fromCode(int code, ExamStatus defaultValue) {
        for (ExamStatus status : ExamStatus.values()) {
            if (status.code == code) {
                return status;
            }
        }
        return defaultValue;
    }

    /**
     * Identity match against the given states. When called with no arguments it returns false.
     */
    public boolean isAnyOf(ExamStatus... values) {
        for (ExamStatus value : values) {
            if (this == value) {
                return true;
            }
        }
        return false;
    }
}
