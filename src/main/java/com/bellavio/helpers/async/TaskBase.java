/*
 * Implements a one-shot result holder that leaves RUNNING once, for COMPLETED or CANCELLED. The
 * creator receives the completing function through the resultSetter callback during construction.
 * Handlers are queued while running, called at once when completed and dropped when cancelled.
 * Subclasses supply the handler type, how a completer wraps complete, and how a handler is
 * invoked.
 */
package com.bellavio.helpers.async;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class TaskBase<T> {
    protected State state;
    protected List<T> handlers;
    private final Runnable cancelHandler;

    public TaskBase(Runnable cancelHandler, Consumer<T> resultSetter) {
        state = State.RUNNING;
        handlers = new ArrayList<>();
        this.cancelHandler = cancelHandler;
        // getCompleter runs during superclass construction, before subclass fields are
        // initialized, so implementations should only capture values for later use.
        resultSetter.accept(getCompleter(this::complete));
    }

    public TaskBase() {
        cancelHandler = null;
        state = State.COMPLETED;
    }

    /**
     * Gets the appropriate type for the await method, attached to a completer.
     *
     * @param complete  the function that will do the stuff to complete
     * @return an instance of the Consumer/Runnable lambda type for the subclass
     */
    protected abstract T getCompleter(Runnable complete);
    protected abstract void call(T handler);

    /**
     * A CANCELLED task matches no case, so the handler is discarded without being called.
     */
    public void await(T runWhenDone) {
        switch (state) {
            case RUNNING:
                handlers.add(runWhenDone);
                break;
            case COMPLETED:
                call(runWhenDone);
                break;
        }
    }

    public void cancel() {
        switch (state) {
            case CANCELLED:
                return;
            case COMPLETED:
                throw new IllegalStateException("Already done");
        }
        // State changes before cancelHandler runs, so a re-entrant cancel from the handler returns
        // early.
        state = State.CANCELLED;
        handlers = null;
        if (cancelHandler != null) {
            cancelHandler.run();
        }
    }

    public void cancelIfRunning() {
        if (state == State.RUNNING) {
            cancel();
        }
    }

    public State getState() {
        return state;
    }

    public boolean isCompleted() {
        return state == State.COMPLETED;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }

    public boolean isCancelled() {
        return state == State.CANCELLED;
    }


    private void complete() {
        switch (state) {
            case RUNNING:
                break;
            case COMPLETED:
                throw new IllegalStateException("Already done");
            default:
                throw new IllegalStateException("Already cancelled");
        }
        // State is set before handlers run, so a handler that awaits this task is called
        // immediately rather than added to the list under iteration.
        state = State.COMPLETED;
        for (T handler : handlers) {
            call(handler);
        }
        handlers = null;
    }

    public enum State {
        RUNNING,
        CANCELLED,
        COMPLETED
    }
}
