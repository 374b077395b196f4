package com.bellavio.helpers;

/**
 * Something that holds resources, bindings or threads until it is disposed.
 */
public interface IDisposable
{
	void dispose();
}
