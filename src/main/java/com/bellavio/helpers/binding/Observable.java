package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;

import java.util.function.Consumer;

/**
 * A value that can be read and watched.
 */
public interface Observable<T>
{
	T get();

	/**
	 * Calls the consumer now and on every change, until the returned binding is disposed.
	 */
	IDisposable bind(Consumer<T> consumer);
}
