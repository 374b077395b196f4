/*
 * A writable boolean value; Getter is this object typed as BoolObservable, offering await.
 */
package com.bellavio.helpers.binding;

public class MyBoolObservable extends MyObservable<Boolean> implements BoolObservable
{
	//ATTRIBUTES
	public final BoolObservable Getter = this;

	//CONSTRUCTORS
	public MyBoolObservable(boolean initial)
	{
		super(initial);
	}
}
