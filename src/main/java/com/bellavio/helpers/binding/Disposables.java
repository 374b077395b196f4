package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects disposables and disposes them all at once.
 */
public class Disposables implements IDisposable
{
	//ATTRIBUTES
	private final List<IDisposable> disposables = new ArrayList<>();

	//HELPER METHODS
	public void addDisposable(IDisposable disposable)
	{
		this.disposables.add(disposable);
	}

	@Override
	public void dispose()
	{
		for(IDisposable disposable : this.disposables)
			disposable.dispose();
		this.disposables.clear();
	}
}
