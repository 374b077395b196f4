package com.bellavio.helpers;

/**
 * Carries a checked exception (or any other throwable) through code that cannot declare it.
 */
public class WrapException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	//CONSTRUCTORS
	public WrapException(Throwable cause)
	{
		super(cause);
	}

	public WrapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
