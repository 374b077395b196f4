/*
 * Static helpers shared across the program: null checks that name the value, stack traces as text,
 * locale-independent case changes, number parsing that falls back instead of throwing,
 * thread-local random ints, a modulo that never goes negative, and clamping to the 0..1 range.
 */
package com.bellavio.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class Misc
{
	//ATTRIBUTES
	public static final int[] EMPTYINTS = new int[0];

	//CONSTRUCTORS
	private Misc()
	{}

	//HELPER METHODS
	public static <T> T notNull(T value)
	{
		return notNull(value, "value");
	}

	public static <T> T notNull(T value, String name)
	{
		if(value == null)
			throw new NullPointerException(name + " must not be null");
		return value;
	}

	/**
	 * The stack trace as it would be printed, causes included.
	 */
	public static String printException(Throwable ex)
	{
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String toLower(String text)
	{
		// Locale.ROOT keeps the result the same whatever the default locale is.
		return text.toLowerCase(Locale.ROOT);
	}

	public static String toUpper(String text)
	{
		return text.toUpperCase(Locale.ROOT);
	}

	/**
	 * Null when the text is not a number.
	 */
	public static Float tryGetAsFloat(String text)
	{
		try
		{
			// Trimming lets " 2.5 " parse; null text throws from trim rather than giving null.
			return Float.valueOf(text.trim());
		}
		catch(NumberFormatException ex)
		{
			return null;
		}
	}

	public static float getAsFloat(String text, float fallback)
	{
		Float value = tryGetAsFloat(text);
		return value == null ? fallback : value;
	}

	public static int getAsInt(String text, int fallback)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch(NumberFormatException ex)
		{
			return fallback;
		}
	}

	public static int getRandomInt(int bound)
	{
		// Yields 0 to bound - 1; a bound of zero or less throws.
		return ThreadLocalRandom.current().nextInt(bound);
	}

	/**
	 * Modulo whose result is never negative: -0.25 mod 1 gives 0.75.
	 */
	public static double modNegToPos(double value, double modulus)
	{
		double result = value % modulus;
		// For -7 mod 3, % gives -1 and adding 3 gives 2.
		return result < 0 ? result + modulus : result;
	}

	public static float clamp01(float value)
	{
		return Math.max(0f, Math.min(1f, value));
	}
}
