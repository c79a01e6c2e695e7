package app.task;

/**
 * A task that is started once and finishes once, handing its result to onFinished.
 */
public abstract class AsyncTask<T> {
    private boolean finished;

    public void execute() {
        onExecute();
    }

    protected abstract void onExecute();

    protected abstract void onFinished(T result);

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        fail(null);
    }

    /**
     * Only the first finish or fail reaches onFinished.
     */
    public void fail(T result) {
        if (finished) {
            return;
        }
        finished = true;
        onFinished(result);
    }
}
