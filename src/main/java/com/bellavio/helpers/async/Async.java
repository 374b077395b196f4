package com.bellavio.helpers.async;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.WrapException;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Helpers that run work on workers of the current thread's dispatcher and chain tasks.
 */
public final class Async {

    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Exception> {
        void run() throws E;
    }

    private Async() {
    }

    /**
     * Runs the supplier on a worker. Whatever it throws becomes the result's Exception instead of
     * reaching the dispatcher.
     */
    @SuppressWarnings("unchecked")
    public static <T, E extends Exception> Task<FailableResult<T, E>> runAsyncWrap(ThrowingSupplier<T, E> runner) {
        return Task.runAsync(() -> {
            try {
                return new FailableResult<>(runner.get(), null);
            } catch (Exception ex) {
                return new FailableResult<>(null, (E) ex);
            }
        });
    }

    /**
     * Runs the runnable on a worker. The task yields what it threw, or null when it ran through.
     */
    public static <E extends Exception> Task<E> runAsyncWrap(ThrowingRunnable<E> runner) {
        return runAsyncWrap(() -> {
            runner.run();
            return null;
        }).awaitAndTranslate(result -> result.Exception);
    }

    /**
     * Runs the supplier on a worker; its Runnable (often what applies the work on the dispatcher)
     * is the task's result. A throw goes to the dispatcher's unhandled-exception handler, and the
     * task then never completes.
     */
    public static Task<Runnable> runAsyncEnforced(Supplier<Runnable> runner) {
        return Task.runAsync(runner);
    }

    /**
     * Completes when the task yields null. A non-null result is thrown on the dispatcher, where it
     * reaches the unhandled-exception handler, and the returned task never completes.
     */
    public static VTask enforceV(Task<? extends Throwable> task) {
        return task.awaitAndContinue(ex -> {
            if (ex != null) {
                throw new WrapException(ex);
            }
        });
    }

    /**
     * Starts the items' tasks one after another, in order, and hands each result to the handler.
     */
    public static <T, R> VTask forEach(Iterable<T> items, Function<T, Task<R>> starter, Consumer<R> handler) {
        return forEachEx(items, starter, result -> {
            handler.accept(result);
            return null;
        }).awaitAndContinue(ignored -> {});
    }

    /**
     * Like forEach, but stops at the first item whose handler returns non-null and yields that;
     * yields null when every item went through. Cancelling cancels the running item's task.
     */
    public static <T, R, E> Task<E> forEachEx(Iterable<T> items, Function<T, Task<R>> starter, Function<R, E> handler) {
        TaskSource<E> taskSource = new TaskSource<>();
        next(items.iterator(), starter, handler, taskSource);
        return taskSource.getTask();
    }

    private static <T, R, E> void next(Iterator<T> iterator, Function<T, Task<R>> starter, Function<R, E> handler, TaskSource<E> taskSource) {
        if (!iterator.hasNext()) {
            taskSource.setResult(null);
            return;
        }
        Task<R> task = starter.apply(iterator.next());
        taskSource.CancelHandler = task::cancelIfRunning;
        task.await(result -> {
            E stop = handler.apply(result);
            if (stop != null) {
                taskSource.setResult(stop);
            } else {
                next(iterator, starter, handler, taskSource);
            }
        });
    }
}
