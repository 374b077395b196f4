package com.bellavio.helpers.binding;

import java.util.function.BiConsumer;

public final class Binding
{
	//CONSTRUCTORS
	private Binding()
	{}

	//HELPER METHODS
	/**
	 * Calls the consumer with both values now and whenever either changes.
	 */
	public static <A, B> void bind(Observable<A> a, Observable<B> b, BiConsumer<A, B> consumer)
	{
		a.bind(x -> consumer.accept(x, b.get()));
		b.bind(x -> consumer.accept(a.get(), x));
	}
}
