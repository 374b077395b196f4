package com.bellavio.helpers.async;

import java.util.function.Consumer;

public final class TaskSource<T> extends TaskSourceBase<Task<T>, Consumer<T>> {

    public TaskSource() {
    }

    public TaskSource(Runnable cancelHandler) {
        super(cancelHandler);
    }

    /**
     * The method to set when this Task is done.  The Task will not be considered completed until this method is called.
     *
     * @param result the value the task should set
     */
    public void setResult(T result) {
        // May succeed only once. A second call, or a call after cancellation, throws from the
        // task's completion.
        getResultSetter().accept(result);
    }

    @Override
    protected Task<T> createTask(Runnable cancelHandler, Consumer<Consumer<T>> resultSetterCallback) {
        return new Task<>(cancelHandler, resultSetterCallback);
    }
}
