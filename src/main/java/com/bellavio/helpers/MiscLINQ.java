package com.bellavio.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

/**
 * Small queries over arrays, enumerations and indexed lists.
 */
public final class MiscLINQ
{
	//CONSTRUCTORS
	private MiscLINQ()
	{}

	//HELPER METHODS
	/**
	 * The first element that matches, or null when none does.
	 */
	public static <T> T firstOrDefault(Enumeration<T> elements, Predicate<T> predicate)
	{
		for(T element : toIterable(elements))
			if(predicate.test(element))
				return element;
		return null;
	}

	public static <T> T firstOrDefault(T[] elements, Predicate<T> predicate)
	{
		return firstOrDefault(() -> elements.length, i -> elements[i], predicate);
	}

	public static <T> T firstOrDefault(IntSupplier size, IntFunction<T> get, Predicate<T> predicate)
	{
		for(int i = 0; i < size.getAsInt(); ++i)
		{
			T element = get.apply(i);
			if(predicate.test(element))
				return element;
		}
		return null;
	}

	/**
	 * Can be iterated once, as the enumeration itself.
	 */
	public static <T> Iterable<T> toIterable(Enumeration<T> elements)
	{
		return elements::asIterator;
	}

	/**
	 * A null array (File.listFiles of a missing folder) has no elements.
	 */
	public static <T> Iterable<T> filter(T[] elements, Predicate<T> predicate)
	{
		if(elements == null)
			return Collections.emptyList();

		List<T> result = new ArrayList<>();
		for(T element : elements)
			if(predicate.test(element))
				result.add(element);
		return result;
	}

	public static <T> List<T> toList(Iterable<T> elements)
	{
		List<T> result = new ArrayList<>();
		elements.forEach(result::add);
		return result;
	}
}
