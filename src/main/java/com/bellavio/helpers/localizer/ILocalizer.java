package com.bellavio.helpers.localizer;

import com.bellavio.helpers.IDisposable;

import java.util.function.Consumer;

public interface ILocalizer
{
	/**
	 * Calls the consumer with the key's text now and on every change of language or texts, until
	 * the returned binding is disposed.
	 */
	IDisposable bind(String key, Consumer<String> consumer);
}
