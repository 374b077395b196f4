/*
 * Builds its task at construction and keeps the completer the task hands back, which TaskBase
 * delivers synchronously. Subclasses complete the task through getResultSetter.
 */
package com.bellavio.helpers.async;

import java.util.function.Consumer;

public abstract class TaskSourceBase<T extends TaskBase<S>, S> {
    private T task;
    public static final Runnable CANNOT_CANCEL = () -> {
        throw new IllegalStateException("Cannot cancel this Task");
    };
    private S resultSetter;

    public Runnable CancelHandler;

    public TaskSourceBase() {
        task = createTask(
                () -> {
                    // CancelHandler is read only when cancel runs, so it can be assigned or
                    // replaced after the task exists.
                    if (CancelHandler != null)
                        CancelHandler.run();
                },
                x -> resultSetter = x);

    }

    public TaskSourceBase(Runnable cancelHandler) {
        this();
        CancelHandler = cancelHandler;
    }

    protected S getResultSetter() {
        return resultSetter;
    }

    protected abstract T createTask(Runnable cancelHandler, Consumer<S> resultSetterCallback);

    public T getTask() {
        return task;
    }
}
