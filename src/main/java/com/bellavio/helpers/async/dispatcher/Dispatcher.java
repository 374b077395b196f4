package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WrapException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * The event loop of one thread, that work is posted back to. Dispatched code, worker results,
 * delays and interim results all run on the dispatcher's own thread; what they throw goes to the
 * main unhandled-exception handler.
 */
public abstract class Dispatcher {
    private static final ThreadLocal<Dispatcher> threadDispatcher = new ThreadLocal<>();
    /**
     * Not thread-local, because Swing may replace its event thread.
     */
    static volatile Dispatcher edtDispatcher;
    private static final ScheduledExecutorService delayTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Dispatcher delays");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Consumer<Throwable> unhandledExceptionHandler = Throwable::printStackTrace;

    /**
     * The EDT dispatcher on Swing's event thread, else the dispatcher whose loop runs on this
     * thread.
     */
    public static Dispatcher getForCurrentThread() {
        Dispatcher dispatcher = SwingUtilities.isEventDispatchThread() && edtDispatcher != null ? edtDispatcher : threadDispatcher.get();
        if (dispatcher == null) {
            throw new IllegalStateException("No dispatcher runs on thread '" + Thread.currentThread().getName() + "'");
        }
        return dispatcher;
    }

    static void setForCurrentThread(Dispatcher dispatcher) {
        threadDispatcher.set(dispatcher);
    }

    /**
     * Queues the runnable, as it is, on the dispatcher's thread.
     */
    protected abstract void post(Runnable runnable);

    public abstract void dispose();

    public void setMainUnhandledExceptionHandler(Consumer<Throwable> handler) {
        unhandledExceptionHandler = handler;
    }

    public void dispatch(Runnable runnable) {
        post(() -> {
            try {
                runnable.run();
            } catch (Throwable ex) {
                unhandledExceptionHandler.accept(ex);
            }
        });
    }

    /**
     * The waiter returns once the runnable has run (or thrown) on the dispatcher.
     */
    public Waiter dispatchCreateWaiter(Runnable runnable) {
        return dispatchCreateWaiter(continuer -> {
            try {
                runnable.run();
            } finally {
                continuer.run();
            }
        });
    }

    /**
     * The waiter returns once the action has called the continuer it is given, which may be later
     * than the action itself returns.
     */
    public Waiter dispatchCreateWaiter(Consumer<Runnable> action) {
        Waiter waiter = new Waiter();
        dispatch(() -> action.accept(waiter.latch::countDown));
        return waiter;
    }

    /**
     * Runs the runnable on the dispatcher after the delay, unless disposed first (on the
     * dispatcher's thread).
     */
    public IDisposable delay(double seconds, Runnable runnable) {
        MutableBool disposed = new MutableBool(false);
        ScheduledFuture<?> future = delayTimer.schedule(() -> dispatch(() -> {
            if (!disposed.Value) {
                runnable.run();
            }
        }), Stopwatch.fromSeconds(seconds), TimeUnit.NANOSECONDS);
        return () -> {
            disposed.Value = true;
            future.cancel(false);
        };
    }

    public <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> onCancelled, float secondsBeforeAsync) {
        return runWorker(work, onDone, onCancelled, null, secondsBeforeAsync);
    }

    /**
     * Runs the work on a new thread and hands its result to onDone on the dispatcher. The returned
     * Runnable cancels: it interrupts the worker, and its result then goes to onCancelled (if any)
     * instead. What the work throws goes to the unhandled-exception handler. With
     * secondsBeforeAsync, this thread waits that long for the work, and a result on hand by then is
     * delivered at once.
     */
    public <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> onCancelled, String threadName, float secondsBeforeAsync) {
        return new Worker<>(work, onDone, onCancelled, threadName, secondsBeforeAsync)::cancel;
    }

    /**
     * Like runWorker; what the work publishes reaches process on the dispatcher in batches, in
     * order, before onDone. The publisher and the batches are raw, so that callers' implicitly
     * typed lambdas can hand them on as their own element type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> Runnable runWorkerWithInterimResults(Function<Consumer, T> work, Consumer<List> process, Consumer<T> onDone, String threadName, float secondsBeforeAsync) {
        List<Object> pending = new ArrayList<>();
        Consumer<Object> publisher = value -> {
            synchronized (pending) {
                pending.add(value);
                // A batch that is already queued takes this value along.
                if (pending.size() > 1) {
                    return;
                }
            }
            dispatch(() -> {
                List<Object> batch;
                synchronized (pending) {
                    batch = new ArrayList<>(pending);
                    pending.clear();
                }
                process.accept(batch);
            });
        };
        return runWorker(() -> work.apply(publisher), onDone, null, threadName, secondsBeforeAsync);
    }

    /**
     * While a token is out, the program stays alive.
     */
    public DispatcherKeepAliveToken createKeepAliveToken() {
        return new DispatcherKeepAliveToken();
    }

    /**
     * Lets a worker thread wait for code it dispatched.
     */
    public static final class Waiter {
        private final CountDownLatch latch = new CountDownLatch(1);

        /**
         * An interrupt does not end the wait; the thread's interrupt flag is set again afterwards.
         */
        public void waitBlocking() {
            boolean interrupted = false;
            while (true) {
                try {
                    latch.await();
                    break;
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        public void waitBlockingInterruptible() throws InterruptedException {
            latch.await();
        }
    }

    private final class Worker<T> {
        private final Thread thread;
        // Written by the worker before its result is dispatched.
        private T result;
        private Throwable exception;
        // Read and written on the dispatcher's thread only.
        private boolean cancelled;
        private boolean delivered;

        Worker(Supplier<T> work, Consumer<T> onDone, Consumer<T> onCancelled, String threadName, float secondsBeforeAsync) {
            String name = threadName != null ? threadName : "Worker";
            CountDownLatch finished = new CountDownLatch(1);
            Runnable deliver = () -> {
                if (delivered) {
                    return;
                }
                delivered = true;
                if (cancelled) {
                    if (onCancelled != null) {
                        onCancelled.accept(result);
                    }
                } else if (exception != null) {
                    throw new WrapException("Worker '" + name + "' failed", exception);
                } else {
                    onDone.accept(result);
                }
            };
            thread = new Thread(() -> {
                try {
                    result = work.get();
                } catch (Throwable ex) {
                    exception = ex;
                }
                finished.countDown();
                dispatch(deliver);
            }, name);
            // Not a daemon, so the program waits for the result to be delivered.
            thread.setDaemon(false);
            thread.start();

            if (secondsBeforeAsync > 0) {
                try {
                    if (finished.await(Stopwatch.fromSeconds(secondsBeforeAsync), TimeUnit.NANOSECONDS)) {
                        deliver.run();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        void cancel() {
            cancelled = true;
            thread.interrupt();
        }
    }
}
