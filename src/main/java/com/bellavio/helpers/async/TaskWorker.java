/*
 * Wraps an AsyncWorker so its single result completes a Task: cancelling the task aborts the
 * worker, and the default onDone sets the task result. Subclasses override doWork and optional
 * hooks, which the inner worker forwards.
 */
package com.bellavio.helpers.async;

public abstract class TaskWorker<T> {
    protected final AsyncWorker<T> asyncWorker;
    protected final TaskSource<T> taskSource;

    public TaskWorker(String threadName) {
        asyncWorker = new AsyncWorker<T>(threadName) {
            @Override
            protected T doWork() {
                return TaskWorker.this.doWork();
            }

            @Override
            protected void onDone(T result) {
                TaskWorker.this.onDone(result);
            }

            @Override
            protected void onAbort() {
                // The worker's stored abort action runs before the subclass hook.
                super.onAbort();
                TaskWorker.this.onAbort();
            }

            @Override
            protected void handleCancelled(T result) {
                TaskWorker.this.handleCancelled(result);
            }
        };
        taskSource = new TaskSource<>(asyncWorker::abort);
    }

    public TaskWorker() {
        this(null);
    }

    protected abstract T doWork();

    protected void handleCancelled(T result) {}

    protected void onAbort() {}

    /**
     * An override that skips this call never completes the task.
     */
    protected void onDone(T result) {
        taskSource.setResult(result);
    }

    public Task<T> startTask() {
        asyncWorker.execute();
        return taskSource.getTask();
    }
}
