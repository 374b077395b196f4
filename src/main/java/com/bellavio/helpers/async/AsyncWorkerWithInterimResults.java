package com.bellavio.helpers.async;

import java.util.List;
import java.util.function.Consumer;

public abstract class AsyncWorkerWithInterimResults<T, V> extends AsyncWorker<T> {
    /**
     * Set on the worker thread just before doWork runs, so publish may only be called from within
     * doWork.
     */
    private Consumer<V> publisher;

    public AsyncWorkerWithInterimResults(String threadName) {
        super(threadName);
    }

    /**
     * On some worker thread, queues an interim result, which will come through on the process channel on the
     * UI thread.  Note that this is not part of the UI functions because it is called on another thread, and therefore
     * it is only okay to publish and not modify the UI.
     *
     * @param result any interim result to pass back to the UI thread - often a newly modified representation of the final result
     */
    protected void publish(V result) {
        publisher.accept(result);
    }


    protected abstract void process(List<V> results);

    @Override
    protected Runnable executeImpl(Consumer<T> onDone) {
        return dispatcher.runWorkerWithInterimResults(x -> {
            publisher = x;
            return doWork();
        }, x -> {
            // Batches that arrive after the worker finished or was aborted are dropped.
            if (isRunning()) {
                process(x);
            }
        }, onDone, threadName, 0.0F);
    }
}
