package com.bellavio.helpers;

/**
 * Text that could not be read in the format it was expected in (PropDB, JSON).
 */
public class FormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	//CONSTRUCTORS
	public FormatException(String message)
	{
		super(message);
	}

	public FormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
