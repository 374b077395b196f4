package com.bellavio.helpers;

/**
 * Time measured in ticks of System.nanoTime: start() gives a tick, the other methods convert.
 */
public final class Stopwatch
{
	private static final long	NANOS_PER_MILLI		= 1_000_000L;
	private static final double	NANOS_PER_SECOND	= 1_000_000_000d;

	//CONSTRUCTORS
	private Stopwatch()
	{}

	//HELPER METHODS
	public static long start()
	{
		return System.nanoTime();
	}

	public static long getMillis(long start)
	{
		return getMillis(start, start());
	}

	public static long getMillis(long start, long end)
	{
		return toMillis(end - start);
	}

	public static double getSeconds(long start, long end)
	{
		return (end - start) / NANOS_PER_SECOND;
	}

	public static long fromSeconds(double seconds)
	{
		return (long)(seconds * NANOS_PER_SECOND);
	}

	public static long toMillis(long ticks)
	{
		return ticks / NANOS_PER_MILLI;
	}
}
