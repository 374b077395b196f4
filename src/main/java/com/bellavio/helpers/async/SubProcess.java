/*
 * Runs a background thread whose owner is the dispatcher of the thread that constructs the object,
 * holding a keep-alive token on that dispatcher from start until the thread's body finishes.
 * Actions go back to the dispatcher through post, which drops them once end has cleared the thread
 * reference. end interrupts the thread and marks the process stopped at once, without waiting for
 * the thread to exit.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

public abstract class SubProcess {

    protected final Dispatcher _dispatcher;
    protected Thread _thread;
    private DispatcherKeepAliveToken _keepAliveToken;

    public SubProcess() {
        _dispatcher = Dispatcher.getForCurrentThread();
    }

    /**
     * Records the thread and takes the keep-alive token but does not start the thread; throws if a
     * thread is already recorded.
     */
    protected void start(Thread thread) {
        Misc.notNull(thread);
        if (_thread != null) {
            throw new IllegalStateException("Already started");
        }
        _keepAliveToken = _dispatcher.createKeepAliveToken();
        _thread = thread;
    }

    /**
     * The token and thread reference are set before thread.start, so the body's finally block
     * always has a token to dispose.
     */
    protected void start(String name, Runnable runner, boolean daemon) {
        Thread thread = new Thread(() -> {
            try {
                runner.run();
            } finally {
                onThreadEnds();
            }
        }, name);
        thread.setDaemon(daemon);
        start(thread);
        thread.start();
    }

    protected void start(String name, Runnable runner) {
        start(name, runner, true);
    }

    /**
     * Disposal is dispatched so the token is released on the owning dispatcher's thread.
     */
    protected void onThreadEnds() {
        _dispatcher.dispatch(() -> _keepAliveToken.dispose());
    }

    public boolean ensureHasEnded() {
        if (isRunning()) {
            end();
            return true;
        } else {
            return false;
        }
    }

    public void end() {
        if (_thread == null) {
            throw new IllegalStateException("Already ended");
        }
        _thread.interrupt();
        onEnd();
    }

    protected void onEnd() {
        _thread = null;
    }

    protected void post(Runnable runner) {
        _dispatcher.dispatch(wrap(runner));
    }

    protected boolean isRunning() {
        return _thread != null;
    }

    protected Runnable wrap(Runnable runner) {
        return () -> {
            if (isRunning()) {
                runner.run();
            }
        };
    }
}
