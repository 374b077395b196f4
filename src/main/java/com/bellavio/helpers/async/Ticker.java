/*
 * Calls a client Runnable at a set rate on the dispatcher of the thread that creates the Ticker,
 * while a dedicated Worker thread does the timing. Each tick is dispatched and the worker blocks
 * until the dispatcher has run it, so ticks never overlap. Rate changes and resyncs reach the
 * worker as a volatile SyncInfo plus an interrupt that cuts its sleep short. A pair of sync
 * counters lets the dispatcher side skip ticks until the worker has acknowledged the latest sync,
 * and start, stop, sync and rate changes coordinate on one lock.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

public final class Ticker {
    private final Dispatcher dispatcher;
    private final String name;
    private final Object lock = new Object();
    private final Runnable clientMethod;
    private final Runnable invokeDispatcher;
    private volatile Worker lastWorker;
    /**
     * currentSyncNumber is bumped by each sync; workerSyncNumber is updated on the dispatcher
     * thread once the worker has picked up that sync, and ticks run only while the two match.
     */
    private long currentSyncNumber;
    private long workerSyncNumber;
    private double _tps;
    private long timeLastCall;
    public boolean Daemon = false;
    public double AutoSyncSeconds = 1;
    public boolean ShouldYield = false;


    public Ticker(String name, double tps, Runnable runner) {
        this.name = name;
        _tps = tps;
        dispatcher = Dispatcher.getForCurrentThread();
        clientMethod = runner;
        invokeDispatcher = this::onDispatchedTick;
    }


    private void onTickWaitBlocking() {
        dispatcher.dispatchCreateWaiter(invokeDispatcher).waitBlocking();
    }

    private void onDispatchedTick() {
        // A null lastWorker means stop was called, so ticks already dispatched by the old worker
        // are dropped.
        if (lastWorker != null && workerSyncNumber == currentSyncNumber) {
            if (AutoSyncSeconds > 0) {
                long now = Stopwatch.start();
                // If the gap since the last tick exceeds the tick interval by AutoSyncSeconds (1 s by
                // default), a resync is requested. This tick still runs, but later ones are skipped
                // until the worker confirms the sync.
                if (Stopwatch.getSeconds(timeLastCall, now) - 1 / _tps >= AutoSyncSeconds) {
                    sync();
                    Log.General.warning("Ticker '" + name + "' is dropping ticks! Missing interval: " + Stopwatch.getMillis(timeLastCall, now) + " ms");
                }
                timeLastCall = now;
            }
            clientMethod.run();
        }
    }

    /**
     * Reads currentSyncNumber while the worker holds the lock and sets workerSyncNumber through
     * dispatch, so that field is written on the dispatcher thread.
     */
    private void onSync_inLock() {
        long knownSyncNumber = currentSyncNumber;
        dispatcher.dispatch(() -> workerSyncNumber = knownSyncNumber);
    }

    public void setTicksPerSecond(double tps) {
        // The initial delay is one interval, so in compensated mode at 20 tps the next tick comes
        // 0.05 s after the change.
        setTicksPerSecond(tps, 1 / tps);
    }

    /**
     * Passes droppedTicks false, so a compensated worker keeps its last scheduled tick as the
     * anchor instead of restarting from now; _tps is stored first so the drop check and later
     * resyncs use the new rate.
     */
    public void setTicksPerSecond(double tps, double sec_initialDelay) {
        _tps = tps;
        synchronized (lock) {
            if (lastWorker != null) {
                lastWorker.resync(tps, sec_initialDelay, false);
            }
        }
    }

    public void start() {
        start(false);
    }

    public void start(boolean compensate) {
        start(compensate, 0);
    }

    public void start(boolean compensate, double sec_initialDelay) {
        synchronized (lock) {
            if (lastWorker != null) {
                throw new IllegalStateException("Already running");
            }
            timeLastCall = Stopwatch.start();
            // Aligning the numbers lets ticks run even if sync was called while stopped.
            workerSyncNumber = currentSyncNumber;
            lastWorker = new Worker(compensate, _tps, sec_initialDelay, Daemon);
        }
    }

    public void stop() {
        synchronized (lock) {
            if (lastWorker != null) {
                lastWorker.stop();
                lastWorker = null;
            }
        }
    }

    public void sync() {
        synchronized (lock) {
            currentSyncNumber++;
            if (lastWorker != null) {
                lastWorker.resync();
            }
        }
    }

    private final class SyncInfo {
        public final double TicksPerSecond;
        public final double Sec_InitialDelay;
        public final boolean DroppedTicks;

        SyncInfo(double tps, double sec_initialDelay, boolean droppedTicks) {
            TicksPerSecond = tps;
            Sec_InitialDelay = sec_initialDelay;
            DroppedTicks = droppedTicks;
        }
    }

    /**
     * Worker class -- does the work on a separate (owned) thread.
     */
    private class Worker {
        private volatile boolean _running = true;
        private volatile SyncInfo _syncInfo;
        private final boolean _compensate;
        private final boolean _yields;
        private final DispatcherKeepAliveToken keepAliveToken;
        private final Thread _thread;


        Worker(boolean compensate, double tps, double sec_initialDelay, boolean daemon) {
            // The token keeps the dispatcher alive while the thread runs; onEnded releases it on
            // the dispatcher thread.
            keepAliveToken = dispatcher.createKeepAliveToken();
            // ShouldYield is copied once, so later changes affect only workers started afterwards.
            _yields = ShouldYield;
            _compensate = compensate;
            // Set before the thread starts, so the first loop pass always loads the rate and
            // initial delay.
            _syncInfo = new SyncInfo(tps, sec_initialDelay, true);
            _thread = new Thread(this::run, name != null ? name : "Ticker");
            _thread.setDaemon(daemon);
            _thread.start();
        }

        public void resync() {
            resync(_tps, 0, true);
        }

        private void resync(double tps, double sec_initialDelay, boolean droppedTicks) {
            _syncInfo = new SyncInfo(tps, sec_initialDelay, droppedTicks);
            // The interrupt wakes a sleeping worker so the new SyncInfo is taken without waiting
            // out the old interval.
            _thread.interrupt();
        }

        public void stop() {
            _running = false;
            _thread.interrupt();
        }

        private void onEnded() {
            keepAliveToken.dispose();
        }

        private void run() {
            try {
                if (_compensate)
                    runCompensated();
                else
                    runUncompensated();
            } finally {
                dispatcher.dispatch(this::onEnded);
            }
        }

        private void runCompensated() {
            long sw_start = Stopwatch.start();
            long sw_lastTick = sw_start;
            long ticksProcessed = 0;
            // Placeholder; replaced on the first pass because _syncInfo is set before the thread
            // starts.
            double tps = 1;
            boolean sleptLastTime = false;

            while (_running) {
                // Sleep code for compensating
                long sw_now = Stopwatch.start();

                if (_syncInfo != null) {
                    synchronized (lock) {
                        tps = _syncInfo.TicksPerSecond;
                        // DroppedTicks true restarts the schedule from now, false keeps it
                        // anchored at the last scheduled tick; either way the initial delay is
                        // added and the tick count resets.
                        sw_start = (_syncInfo.DroppedTicks ? sw_now : sw_lastTick) + Stopwatch.fromSeconds(_syncInfo.Sec_InitialDelay);
                        ticksProcessed = 0;
                        _syncInfo = null;
                        onSync_inLock();
                    }
                }

                // Ticks are scheduled from a fixed anchor rather than from the previous tick, so
                // timing error does not accumulate: at 4 tps after 3 ticks, the next is due 0.75 s
                // after sw_start.
                long sw_nextTick = sw_start + Stopwatch.fromSeconds(ticksProcessed / tps);

                long nanosToSleep = sw_nextTick - sw_now;
                long msToSleep = Stopwatch.toMillis(nanosToSleep);

                if (msToSleep <= 0) {
                    // When behind schedule, ticks run back to back without sleeping until the
                    // schedule is caught up, so none are skipped.
                    sw_lastTick = sw_nextTick;
                    if (sleptLastTime) {
                        // don't yield-sleep, since we already slept last iteration
                        sleptLastTime = false;
                    } else if (_yields) {
                        Thread.yield();
                    }

                    // Run the client callback on the dispatcher and wait for it
                    onTickWaitBlocking();

                    // Keeps the counter bounded by re-anchoring the schedule at this pass's start
                    // time.
                    if (ticksProcessed == Integer.MAX_VALUE) {
                        ticksProcessed = 0;
                        sw_start = sw_now;
                    }
                    ticksProcessed++;
                } else {
                    sleptLastTime = true;
                    try {
                        Thread.sleep(msToSleep, (int) (nanosToSleep % 1_000_000));
                    } catch (InterruptedException ignored) {}

                }
            }
        }

        private void runUncompensated() {
            long nanosMaxTimeBetweenFrames = 0;
            long nanoBuffer = 0;

            long swAfterSleep = Stopwatch.start();
            while (_running) {
                //noinspection ResultOfMethodCallIgnored
                Thread.interrupted();
                onTickWaitBlocking();
                if (_syncInfo != null) {
                    synchronized (lock) {
                        // This mode ignores Sec_InitialDelay and DroppedTicks; the interval is
                        // zero until the first SyncInfo is read after the first tick, so that tick
                        // runs immediately.
                        nanosMaxTimeBetweenFrames = Stopwatch.fromSeconds(1 / _syncInfo.TicksPerSecond);
                        _syncInfo = null;
                        onSync_inLock();
                    }
                }
                long swBeforeSleep = Stopwatch.start();

                // Sleeps the interval minus the tick's duration plus the carried remainder: at 60
                // tps (16,666,666 ns) a 5,000,000 ns tick gives 11,666,666 ns, so 11 ms of sleep
                // and 666,666 ns carried. An overrun clamps to zero and its deficit is not
                // carried, so late ticks are not made up.
                long nanoSleep = nanoBuffer + nanosMaxTimeBetweenFrames - (swBeforeSleep - swAfterSleep);
                if (nanoSleep < 0) {
                    nanoSleep = 0;
                }

                long msSleep = nanoSleep / 1_000_000;
                nanoBuffer = nanoSleep % 1_000_000;

                //noinspection ResultOfMethodCallIgnored
                Thread.interrupted();
                // Checked after clearing the interrupt, so a stop whose interrupt was just cleared
                // still ends the loop before sleeping.
                if (!_running) {
                    break;
                }
                try {
                    if (msSleep > 0) {
                        Thread.sleep(msSleep);
                    } else if (_yields) {
                        Thread.yield();
                    }
                } catch (InterruptedException ignore) { }

                swAfterSleep = Stopwatch.start();

                // Adds the difference between requested and actual sleep to the buffer, so
                // oversleeping shortens the next sleep.
                nanoBuffer += msSleep * 1_000_000 - (swAfterSleep - swBeforeSleep);
            }
        }
    }
}
