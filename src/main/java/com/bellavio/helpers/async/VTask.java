package com.bellavio.helpers.async;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A task without a value. Handlers are Runnables, run when the task completes. Mirrors
 * {@link Task}: the same await, continue and cancel rules.
 */
public class VTask extends TaskBase<Runnable> {

    /**
     * A task that is completed from the start.
     */
    public static final VTask COMPLETED_TASK = new VTask();

    /**
     * @param cancelHandler  code to run if cancelled
     * @param resultSetter   callback to receive the method that will complete the task
     */
    public VTask(Runnable cancelHandler, Consumer<Runnable> resultSetter) {
        super(cancelHandler, resultSetter);
    }

    /**
     * Creates a task that is completed from the start.
     */
    public VTask() {
    }

    @Override
    protected Runnable getCompleter(Runnable complete) {
        return complete;
    }

    @Override
    protected void call(Runnable handler) {
        handler.run();
    }

    /**
     * Once this task is done, runs the handler. The returned task completes after the handler.
     * Cancelling it cancels this task while it is still running.
     */
    public VTask awaitAndContinue(Runnable handler) {
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(() -> {
            taskSource.CancelHandler = null;
            handler.run();
            taskSource.setFulfilled();
        });
        return taskSource.getTask();
    }

    /**
     * Once this task is done, runs the handler and returns a task for its value.
     */
    public <S> Task<S> awaitAndContinue(Supplier<S> handler) {
        TaskSource<S> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(() -> {
            taskSource.CancelHandler = null;
            taskSource.setResult(handler.get());
        });
        return taskSource.getTask();
    }

    /**
     * Once this task is done, starts the handler's task. The returned task carries that task's
     * result; cancelling it cancels whichever of the two is running.
     */
    public <S> Task<S> awaitAndContinueTask(Supplier<Task<S>> handler) {
        TaskSource<S> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(() -> {
            Task<S> task = handler.get();
            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setResult);
        });
        return taskSource.getTask();
    }

    /**
     * Once this task is done, starts the handler's task. The returned task completes with it.
     */
    public VTask awaitAndContinueVTask(Supplier<VTask> handler) {
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(() -> {
            VTask task = handler.get();
            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setFulfilled);
        });
        return taskSource.getTask();
    }
}
