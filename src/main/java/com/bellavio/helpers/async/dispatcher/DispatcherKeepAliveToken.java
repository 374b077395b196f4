package com.bellavio.helpers.async.dispatcher;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps the program alive until disposed, by a thread that is not a daemon and waits for it.
 */
public final class DispatcherKeepAliveToken {
    private final CountDownLatch disposed = new CountDownLatch(1);

    DispatcherKeepAliveToken() {
        Thread thread = new Thread(() -> {
            try {
                disposed.await();
            } catch (InterruptedException ignored) {
            }
        }, "Keep-alive");
        thread.setDaemon(false);
        thread.start();
    }

    public void dispose() {
        disposed.countDown();
    }
}
