package com.bellavio.helpers;

/**
 * The outcome of work that can fail: either a Value or the Exception that stopped it.
 */
public final class FailableResult<T, E extends Throwable>
{
	//ATTRIBUTES
	public final T	Value;
	public final E	Exception;

	//CONSTRUCTORS
	public FailableResult(T value, E exception)
	{
		this.Value = value;
		this.Exception = exception;
	}
}
