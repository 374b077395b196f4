package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.WrapException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * A dispatcher whose loop runs on a thread that waits for it, until it is disposed.
 */
public final class ThreadDispatcher extends Dispatcher {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile boolean disposed;

    private ThreadDispatcher() {
    }

    /**
     * The starter runs first in the loop, on this thread, once the runner is waited on.
     */
    public static Runner createRunnerForCurrentThread(Consumer<ThreadDispatcher> starter) {
        ThreadDispatcher dispatcher = new ThreadDispatcher();
        dispatcher.dispatch(() -> starter.accept(dispatcher));
        return new Runner(dispatcher);
    }

    @Override
    protected void post(Runnable runnable) {
        queue.add(runnable);
    }

    /**
     * Ends the loop after the runnable that is running now; what is still queued does not run.
     */
    @Override
    public void dispose() {
        disposed = true;
        // Wakes the loop if it is waiting for work.
        queue.add(() -> {});
    }

    public static final class Runner {
        private final ThreadDispatcher dispatcher;

        private Runner(ThreadDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /**
         * Runs the loop on this thread until the dispatcher is disposed. An interrupt throws.
         */
        public void waitBlockingCrashOnInterrupt() {
            setForCurrentThread(dispatcher);
            try {
                while (!dispatcher.disposed) {
                    dispatcher.queue.take().run();
                }
            } catch (InterruptedException ex) {
                throw new WrapException("Interrupted while running the dispatcher", ex);
            } finally {
                setForCurrentThread(null);
            }
        }
    }
}
