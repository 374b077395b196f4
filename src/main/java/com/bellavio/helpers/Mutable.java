package com.bellavio.helpers;

/**
 * A box for a value that a lambda can write.
 */
public class Mutable<T>
{
	//ATTRIBUTES
	public T Value;
}
