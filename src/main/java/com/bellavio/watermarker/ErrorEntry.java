/*
 * Pairs a reported throwable with the time its entry was created.
 */
package com.bellavio.watermarker;

import java.util.Date;

public class ErrorEntry
{
	//ATTRIBUTES
	public final Date		Date	= new Date();
	public final Throwable	Exception;

	//CONSTRUCTORS
	public ErrorEntry(Throwable ex)
	{
		this.Exception = ex;
	}
}
