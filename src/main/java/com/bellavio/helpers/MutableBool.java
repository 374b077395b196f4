package com.bellavio.helpers;

/**
 * A box for a flag that a lambda can write.
 */
public class MutableBool
{
	//ATTRIBUTES
	public boolean Value;

	//CONSTRUCTORS
	public MutableBool(boolean value)
	{
		this.Value = value;
	}
}
