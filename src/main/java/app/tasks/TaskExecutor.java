package app.tasks;

import java.util.concurrent.Executor;

/**
 * Runs each command at once on the calling thread, so a task listener runs where the task completes.
 */
public final class TaskExecutor implements Executor {
    public static final TaskExecutor INSTANCE = new TaskExecutor();

    private TaskExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
