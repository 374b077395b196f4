package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A task producing one value of type T. Handlers are Consumer<T> and receive the result.
 */
public class Task<T> extends TaskBase<Consumer<T>> {

    /**
     * The result of this task, set when it completes.
     */
    protected T _result;

    /**
     * Used by members of this class to convert the completion function.
     *
     * @param cancelHandler  code to run if cancelled
     * @param resultSetter   callback to receive the method that will set the result
     */
    public Task(Runnable cancelHandler, Consumer<Consumer<T>> resultSetter) {
        super(cancelHandler, resultSetter);
    }

    /**
     * Creates a task with a result already on hand.  It is completed from the start.
     * Will not invoke the cancelHandler.
     *
     * @param result  the value to set
     */
    public Task(T result) {
        // The no-argument base constructor marks this COMPLETED, so await calls handlers
        // immediately and cancel throws.
        _result = result;
    }

    @Override
    protected Consumer<T> getCompleter(Runnable complete) {
        // The value is stored only while running, but complete still runs. A late result after
        // cancel therefore throws "Already cancelled" rather than being silently ignored.
        return x -> {
            if (isRunning()) {
                _result = x;
            }
            complete.run();
        };
    }

    @Override
    protected void call(Consumer<T> runner) {
        // A handler's implicit cast of the result can fail here. The failure is rethrown with a
        // description of the result, and Throwable results are printed in full.
        try {
            runner.accept(_result);
        } catch (ClassCastException e) {
            String objString;
            if (_result == null) {
                objString = "(null)";
            } else if (_result instanceof Throwable) {
                objString = Misc.printException((Throwable)_result);
            } else {
                objString = _result.toString();
            }
            throw new WrapException("Casting problem for object: " + objString, e);
        }
    }

    /**
     * Gets the value result of the task.  If the task is not completed, will throw an exception.
     *
     * @return result
     */
    public T get() {
        // Also throws for a cancelled task.
        if (!isCompleted()) {
            throw new IllegalStateException("Cannot get the result of a task that has not completed");
        }
        return _result;
    }

    /**
     * Runs code asynchronously on a worker of the current thread's
     * {@link com.bellavio.helpers.async.dispatcher.Dispatcher Dispatcher} and returns a task for the result.
     * <p>
     * The thread will be called with a default thread name
     *
     * @param runner  what to run
     * @param <T>     the result of the function to run
     * @return a new task representing when the function returns
     */
    public static <T> Task<T> runAsync(Supplier<T> runner) {
        return runHybridAsync(runner, 0);
    }


    /**
     * Runs code asynchronously after an optional delay and returns a task for the result.  Cancelling the task
     * cancels the worker.
     * <p>
     * The thread will be called with a default thread name
     *
     * @param runner                what to run
     * @param secondsBeforeAsync    the amount of time to wait on this thread to see whether the worker finishes, expediting the task
     * @param <T>                   the result of the function to run
     * @return a new task representing when the function returns
     */
    public static <T> Task<T> runHybridAsync(Supplier<T> runner, float secondsBeforeAsync) {
        TaskSource<T> taskSource = new TaskSource<>();
        // Cancelling the task runs the Runnable that runWorker returns.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(runner, taskSource::setResult, null, secondsBeforeAsync);
        return taskSource.getTask();
    }

    /**
     * Creates a delay on the current thread's dispatcher and then returns the given value.  Cancelling the task
     * disposes the delay.
     *
     * @param seconds  time to wait upon the current dispatcher
     * @param result   the result to return
     * @param <T>      type of the result
     * @return a new task that will be fulfilled once the delay is complete
     */
    public static <T> Task<T> delay(double seconds, T result) {
        TaskSource<T> taskSource = new TaskSource<>();
        Task<T> task = taskSource.getTask();
        // Cancelling disposes the pending delay, so setResult is never reached.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread().delay(seconds, () -> taskSource.setResult(result))::dispose;
        return task;
    }


    /**
     * Creates a delay on the current thread's dispatcher and then returns the given value.  Cancelling the task
     * disposes the delay.
     *
     * @param duration  time to wait upon the current dispatcher
     * @param result    the result to return
     * @param <T>       type of the result
     * @return a new task that will be fulfilled once the delay is complete
     */
    public static <T> Task<T> delay(Duration duration, T result) {
        // Sub-millisecond precision is dropped. For example, 1500 ms becomes 1.5 s.
        return delay(duration.toMillis() / 1000f, result);
    }


    /**
     * Waits on the current state of the task, and once done, returns a new task that represents the result of the handler
     * translating the first task's value into another value.  The new Task will set the result based on the result of the handler.
     * Cancelling the new task cancels this task if it is still running.
     *
     * @param handler   what to do with the result
     * @param <S>       the type of the new task
     * @return a new task that will be fulfilled once the await is done
     */
    public <S> Task<S> awaitAndTranslate(Function<T, S> handler) {
        // Once this task has completed, cancelIfRunning does nothing, so cancelling the new task
        // no longer reaches this one.
        TaskSource<S> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(result -> {
            try {
                taskSource.setResult(handler.apply(result));
            } catch (ClassCastException e) {
                // A Throwable delivered as the result is rethrown wrapped
                if (result instanceof Throwable) {
                    throw new WrapException((Throwable) result);
                }
                throw e;
            }
        });
        return taskSource.getTask();
    }


    /**
     * Waits on the current state of the task, and once done, returns a new task that represents the continuation of
     * the handler.  Will not run anything else until this task completes, and this task's completion won't get
     * callbacks until after this methods stuff is finished.
     *
     * @param handler   what to do with the result
     * @return a new task that will be fulfilled once the await is done
     */
    public VTask awaitAndContinue(Consumer<T> handler) {
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(result -> {
            // Cleared before the handler runs. Cancelling the returned task from then on runs no
            // cancel handler.
            taskSource.CancelHandler = null;
            handler.accept(result);
            taskSource.setFulfilled();
        });
        return taskSource.getTask();
    }


    /**
     * Waits on the current state of the task, and once done, returns a new task that represents the continuation of
     * the handler.  Will not run anything else until this task completes, and this task's completion won't get
     * callbacks until after this methods stuff is finished.
     *
     * @param handler   what to do with the result
     * @return a new task that will be fulfilled once the await is done
     */
    public <S> Task<S> awaitAndContinueTask(Function<T,Task<S>> handler) {
        TaskSource<S> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(result -> {
            Task<S> task = handler.apply(result);
            // From here on, cancelling the returned task cancels the handler's task instead of
            // this one.
            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setResult);
        });
        return taskSource.getTask();
    }


    /**
     * Waits on the current state of the task, and once done, returns a new task that represents the continuation of
     * the handler.  Will not run anything else until this task completes, and this task's completion won't get
     * callbacks until after this methods stuff is finished.
     *
     * @param handler   what to do with the result
     * @return a new task that will be fulfilled once the await is done
     */
    public VTask awaitAndContinueVTask(Function<T,VTask> handler) {
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(x -> {
            VTask task = handler.apply(x);
            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setFulfilled);
        });
        return taskSource.getTask();
    }
}
