package com.bellavio.helpers.async;

import java.util.function.Consumer;

public final class VTaskSource extends TaskSourceBase<VTask, Runnable> {

    public VTaskSource() {
    }

    public VTaskSource(Runnable cancelHandler) {
        super(cancelHandler);
    }

    /**
     * Completes the task. May succeed only once; a second call, or a call after cancellation,
     * throws from the task's completion.
     */
    public void setFulfilled() {
        getResultSetter().run();
    }

    @Override
    protected VTask createTask(Runnable cancelHandler, Consumer<Runnable> resultSetterCallback) {
        return new VTask(cancelHandler, resultSetterCallback);
    }
}
