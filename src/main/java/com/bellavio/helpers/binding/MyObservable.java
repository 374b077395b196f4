package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The writable side of an Observable. Getter is the read-only view that is handed out.
 */
public class MyObservable<T> implements Observable<T>
{
	//ATTRIBUTES
	public final Observable<T>			Getter		= this;
	private final List<Consumer<T>>		consumers	= new ArrayList<>();
	private T							value;

	//CONSTRUCTORS
	public MyObservable(T initial)
	{
		this.value = initial;
	}

	//HELPER METHODS
	/**
	 * Notifies the bound consumers when the value changes (by equals).
	 */
	public void set(T newValue)
	{
		if(Objects.equals(this.value, newValue))
			return;

		this.value = newValue;
		// A copy, so consumers may bind or unbind while being notified.
		for(Consumer<T> consumer : new ArrayList<>(this.consumers))
			consumer.accept(newValue);
	}

	@Override
	public T get()
	{
		return this.value;
	}

	@Override
	public IDisposable bind(Consumer<T> consumer)
	{
		this.consumers.add(consumer);
		consumer.accept(this.value);
		return () -> this.consumers.remove(consumer);
	}
}
