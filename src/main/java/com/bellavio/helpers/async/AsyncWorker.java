package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Base class for the model of creating a 'worker' object that runs on a separate thread and returns a single result.
 * The work can be cancelled at any time, but the result handler may be called for arbitrary states when the program
 * was in the cancelled state to see if the result can be recovered somehow.
 *
 * @param <T>  Return value for the work to be done on a separate thread
 */
public abstract class AsyncWorker<T> {
    protected final Dispatcher dispatcher;
    protected final String threadName;
    private boolean started;
    /**
     * A non-null aborter is the only sign of running. execute sets it, and it is cleared when the
     * work completes or is aborted.
     */
    private Runnable aborter;
    /**
     * Construction - grabs the current thread's Dispatcher
     */
    public AsyncWorker(String threadName) {
        dispatcher = Dispatcher.getForCurrentThread();
        this.threadName = threadName;
    }

    /**
     * The work can be aborted on the owning thread while it is running (on another thread)
     */
    public void abort() {
        // Aborting is only allowed between execute and completion. Once onDone has been reached,
        // aborter is null and this throws.
        if (aborter == null) {
            throw new IllegalStateException("Cannot abort a worker that is not working");
        }
        onAbort();
    }


    /*************
     * WORKER METHODS
     *************/

    /**
     * Performs the heavy lifting on another thread.  The function should support cancellation by capturing the interruption signal
     * via InterruptedException, Thread.interrupted() and/or checking the interrupt flag in a loop with Thread.isInterrupted.
     *
     * @return the result of the work before the finished or interrupted state of the work
     */
    protected abstract T doWork();


    /*************
     * UI METHODS
     *************/

    /**
     * What happens after the work is done, on the owning thread.
     *
     * @param result the result of the work that was done
     */
    protected abstract void onDone(T result);

    /**
     * Handles cancelled state from the doWork task.
     *
     * @param result the result of the work that was done
     */
    protected void handleCancelled(T result) {
    }


    /**
     * Clearing aborter after running it sends every queued post to its onCancelled branch instead
     * of its action.
     */
    protected void onAbort() {
        aborter.run();
        aborter = null;
    }

    protected void post(Runnable action) {
        post(action, null);
    }

    protected void post(Runnable action, Runnable onCancelled) {
        Misc.notNull(action, "action");

        // aborter is tested when the dispatched action runs on the owning thread, not when it is
        // posted. An abort in between therefore diverts the call to onCancelled.
        dispatcher.dispatch(() -> {
            if (aborter != null) {
                action.run();
            } else if (onCancelled != null) {
                onCancelled.run();
            }
        });
    }

    /*************
     * HELPER DISPATCHER METHODS
     * Allows posting events to the UI thread and knowing when they are finished
     *************/
    protected void postBlocking(Consumer<Runnable> action) throws InterruptedException {
        postBlocking(action, null);
    }


    /**
     * The calling worker thread stays blocked until the action (or onCancelled) runs the continuer
     * it is given.
     */
    protected void postBlocking(Consumer<Runnable> action, Consumer<Runnable> onCancelled) throws InterruptedException {
        Misc.notNull(action, "action");
        dispatcher.dispatchCreateWaiter(continuer -> {
            if (aborter != null) {
                action.accept(continuer);
            } else if (onCancelled != null) {
                onCancelled.accept(continuer);
            }
        }).waitBlockingInterruptible();
    }


    protected void postBlocking(Supplier<VTask> action) throws InterruptedException {
        Misc.notNull(action);
        dispatcher.dispatchCreateWaiter(continuer -> {
            if (aborter != null) {
                action.get().await(continuer);
            }
        }).waitBlockingInterruptible();
    }

    /**
     * The supplier runs on the owning thread, and its value comes back to the worker thread
     * through the wrapper.
     */
    protected <V> V postBlockingGet(Supplier<V> supplier) throws InterruptedException {
        Mutable<V> wrapper = new Mutable<>();
        postBlocking(x -> {
            wrapper.Value = supplier.get();
            x.run();
        });
        return wrapper.Value;
    }


    /*************
     * UNBLOCKING HELPER METHODS
     *************/

    /**
     * If the worker is in the working state.
     *
     * @return true if this worker is currently running, false if not
     */
    public boolean isRunning() {
        return aborter != null;
    }

    public void execute() {
        if (started) {
            throw new IllegalStateException("Already started");
        }
        // The flag is set before starting, so a worker can execute only once, even after it has
        // finished.
        started = true;
        // aborter is cleared before onDone, so isRunning is false and abort throws while inside
        // onDone.
        aborter = executeImpl(x -> {
            aborter = null;
            onDone(x);
        });
    }

    protected Runnable executeImpl(Consumer<T> onDone) {
        return dispatcher.runWorker(this::doWork, onDone, this::handleCancelled, threadName, 0.0F);
    }
}
