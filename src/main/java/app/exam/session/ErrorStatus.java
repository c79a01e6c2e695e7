/*
 * Module status that reports a failure with its message and whether a retry is offered, and runs
 * the retry action when the UI sends "retry" feedback.
 */
package app.exam.session;

import com.sollavia.appexamlib.exam.ModuleStatus;

import serialization.JsonBuilder;

public class ErrorStatus extends ModuleStatus {
    private final Runnable retryAction;
    public final String info;
    public final boolean canRetry;

    public ErrorStatus(String error, Runnable retryAction) {
        this.info = error;
        // canRetry comes only from whether an action was given, so the serialized flag is true
        // exactly when onUiFeedback has something to run.
        this.canRetry = retryAction != null;
        this.retryAction = retryAction;
    }

    @Override
    protected void onUiFeedback(String feedback) {
        // Writing the literal first means a null feedback string is ignored rather than throwing.
        if ("retry".equals(feedback) && retryAction != null) {
            retryAction.run();
        }
    }

    @Override
    public JsonBuilder serialize() {
        return new JsonBuilder()
                .put("status", "error")
                .put("info", this.info)
                .put("canRetry", this.canRetry);
    }
}
