/*
 * Tests for task chains, cancellation, Async.forEach and forEachEx, workers, tickers and
 * sub-processes. Each test runs inside runLoop, which the other test classes also use. The body
 * schedules work on the dispatcher and calls dispose from its last step. The test then asserts on
 * lists or Mutable fields that the callbacks filled. Exceptions from dispatched code reach the
 * main unhandled-exception handler, which stores them so they can be rethrown once the loop has
 * returned.
 */
package com.bellavio.helpers.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The first commit's tasks, workers, ticker and sub-process on a ThreadDispatcher's loop.
 */
public class AsyncTest
{
	/**
	 * Runs the body on a dispatcher loop of this thread until it disposes the dispatcher. A throw
	 * in dispatched code (a failed assertion) ends the loop and fails the test.
	 */
	public static void runLoop(Consumer<ThreadDispatcher> body)
	{
		// Declared outside the runner so the stored exception is still reachable after the loop
		// returns, where it is rethrown as an AssertionError.
		Mutable<Throwable> failure = new Mutable<>();
		// assertTimeoutPreemptively runs the executable on a separate thread and abandons it after
		// 20 s. A body that never disposes the dispatcher therefore fails instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ThreadDispatcher.createRunnerForCurrentThread(dispatcher ->
		{
			// Installed before the body runs, so even the first dispatched step has its exception
			// caught.
			dispatcher.setMainUnhandledExceptionHandler(ex ->
			{
				failure.Value = ex;
				dispatcher.dispose();
			});
			body.accept(dispatcher);
		}).waitBlockingCrashOnInterrupt());
		if(failure.Value != null)
			throw new AssertionError(failure.Value);
	}

	@Test
	void chainsCarryValuesBackToTheDispatcherThread()
	{
		List<String> steps = new ArrayList<>();
		// Trace: 20 is translated to 21 and recorded, and the delay yields 42. The step count is
		// then 2, and the hybrid task returns 2 * 10 = 20.
		runLoop(dispatcher -> Task.runAsync(() -> 20)
				.awaitAndTranslate(x -> x + 1)
				.awaitAndContinueVTask(x ->
				{
					// Continuations must run on the dispatcher thread, not on the worker that
					// computed the value.
					assertSame(dispatcher, Dispatcher.getForCurrentThread());
					steps.add("value " + x);
					return Task.delay(0.01, x * 2).awaitAndContinue(y -> steps.add("delayed " + y));
				})
				.awaitAndContinue(() -> steps.size())
				.awaitAndContinueTask(size -> Task.runHybridAsync(() -> size * 10, 5))
				.awaitAndContinue(result ->
				{
					steps.add("hybrid " + result);
					dispatcher.dispose();
				}));

		assertEquals(Arrays.asList("value 21", "delayed 42", "hybrid 20"), steps);
	}

	@Test
	void cancellingATaskInterruptsItsWorkerAndDropsItsHandlers()
	{
		CountDownLatch interrupted = new CountDownLatch(1);
		Mutable<Boolean> handled = new Mutable<>();
		runLoop(dispatcher ->
		{
			Task<Integer> task = Task.runAsync(() ->
			{
				try
				{
					Thread.sleep(10_000);
				}
				catch(InterruptedException ex)
				{
					interrupted.countDown();
				}
				return 1;
			});
			// Only the continuation is cancelled, yet the next assertion expects the source task
			// to be cancelled as well.
			VTask continuation = task.awaitAndContinue(x -> handled.Value = true);

			continuation.cancel();

			assertTrue(task.isCancelled());
			// The interrupt reaches the worker on its own thread, so the 0.3 s wait lets it count
			// the latch down before the loop ends.
			Task.delay(0.3, null).await(x -> dispatcher.dispose());
		});

		assertEquals(0, interrupted.getCount());
		assertNull(handled.Value);
	}

	@Test
	void forEachRunsInOrderAndForEachExStopsAtTheFirstFailure()
	{
		List<String> seen = new ArrayList<>();
		Mutable<String> failure = new Mutable<>();
		// The sleeps are 90, 30 and 60 ms, so the items would finish in the order 1, 2, 3. The
		// handlers still see 3, 1, 2, which is the list order.
		runLoop(dispatcher -> Async.forEach(Arrays.asList(3, 1, 2),
				x -> Task.runAsync(() -> sleepThen(x * 30, x)),
				x -> seen.add("each " + x))
				.awaitAndContinueTask(() -> Async.forEachEx(Arrays.asList(1, 2, 3, 4),
						x -> Task.runAsync(() -> x),
						x ->
						{
							seen.add("ex " + x);
							// A non-null result stops forEachEx at item 2, so items 3 and 4 never
							// reach the handler. The string becomes the chain's next value.
							return x == 2 ? "failed at " + x : null;
						}))
				.awaitAndContinue(x ->
				{
					failure.Value = x;
					dispatcher.dispose();
				}));

		assertEquals(Arrays.asList("each 3", "each 1", "each 2", "ex 1", "ex 2"), seen);
		assertEquals("failed at 2", failure.Value);
	}

	@Test
	void workersDeliverTheirResultsOnTheDispatcherThread()
	{
		List<String> seen = new ArrayList<>();
		runLoop(dispatcher -> new TaskWorker<String>("test worker")
		{
			@Override
			protected String doWork()
			{
				// doWork runs on a thread with no dispatcher, where getForCurrentThread throws.
				assertThrows(IllegalStateException.class, Dispatcher::getForCurrentThread);
				return "task";
			}
		}.startTask().await(result ->
		{
			seen.add(result);
			new AsyncWorkerWithInterimResults<String, Integer>("interim worker")
			{
				@Override
				protected String doWork()
				{
					for(int i = 1; i <= 3; ++i)
						this.publish(i);
					return "done";
				}

				@Override
				protected void process(List<Integer> results)
				{
					assertSame(dispatcher, Dispatcher.getForCurrentThread());
					// forEach keeps the published order whatever the list length, so the expected
					// list holds whether values arrive one at a time or together.
					results.forEach(x -> seen.add("interim " + x));
				}

				@Override
				protected void onDone(String result)
				{
					assertSame(dispatcher, Dispatcher.getForCurrentThread());
					seen.add(result);
					dispatcher.dispose();
				}
			}.execute();
		}));

		assertEquals(Arrays.asList("task", "interim 1", "interim 2", "interim 3", "done"), seen);
	}

	@Test
	void tickersTickOnTheDispatcherUntilStopped()
	{
		for(boolean compensate : new boolean[] { false, true })
		{
				Mutable<Integer> ticks = new Mutable<>();
			// A new Mutable holds null, so it needs a 0 before ++ can unbox it.
			ticks.Value = 0;
			runLoop(dispatcher ->
			{
				Mutable<Ticker> ticker = new Mutable<>();
				ticker.Value = new Ticker("test ticker", 100, () ->
				{
					assertSame(dispatcher, Dispatcher.getForCurrentThread());
					// The ticker stops at the fifth tick, and the loop then waits 0.2 s. Any tick
					// that still fires after stop raises the count above 5 and fails the check.
					if(++ticks.Value == 5)
					{
						ticker.Value.stop();
						Task.delay(0.2, null).await(x -> dispatcher.dispose());
					}
				});
				ticker.Value.start(compensate);
			});
			assertEquals(5, ticks.Value, "compensate " + compensate);
		}
	}

	@Test
	void aTickerWhoseIntervalExceedsItsAutoSyncKeepsItsSchedule()
	{
		Mutable<Integer> ticks = new Mutable<>();
		ticks.Value = 0;
		runLoop(dispatcher ->
		{
			Ticker ticker = new Ticker("slow ticker", 4, () -> ++ticks.Value);
			ticker.AutoSyncSeconds = 0.1;
			ticker.start(true);
			// At 4 ticks per second, 0.625 s falls between the third tick (0.5 s) and the fourth
			// (0.75 s), so timing slack of up to 0.125 s either way still gives 3.
			Task.delay(0.625, null).await(x ->
			{
				ticker.stop();
				Task.delay(0.1, null).await(y -> dispatcher.dispose());
			});
		});
		// Ticks at 0, 0.25 and 0.5 s; a normal interval is no dropped tick and brings no extra one.
		assertEquals(3, ticks.Value);
	}

	@Test
	void subProcessesPostBackUntilEnded()
	{
		List<String> seen = new ArrayList<>();
		runLoop(dispatcher -> new SubProcess()
		{
			{
				this.start("test sub-process", () ->
				{
					this.post(() ->
					{
						assertSame(dispatcher, Dispatcher.getForCurrentThread());
						seen.add("posted");
						this.end();
						// Posted after end, so it must be dropped. The 0.1 s delay gives it time
						// to appear if it were queued.
						this.post(() -> seen.add("after end"));
						Task.delay(0.1, null).await(x -> dispatcher.dispose());
					});
				});
			}
		});

		assertEquals(Arrays.asList("posted"), seen);
	}

	private static <T> T sleepThen(int millis, T value)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException ex)
		{
			// The interrupt flag is restored so that a cancelled caller can still see it. The
			// value is returned either way.
			Thread.currentThread().interrupt();
		}
		return value;
	}
}
