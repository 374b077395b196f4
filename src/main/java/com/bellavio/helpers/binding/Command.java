package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;

import java.util.function.Consumer;

/**
 * An action that can run only while its condition holds.
 */
public class Command
{
	//ATTRIBUTES
	private final BoolObservable	canRun;
	private final Runnable			action;

	//CONSTRUCTORS
	public Command(BoolObservable canRun, Runnable action)
	{
		this.canRun = canRun;
		this.action = action;
	}

	//HELPER METHODS
	/**
	 * Runs the action only while it can run.
	 */
	public void tryPerform()
	{
		if(this.canRun.get())
			this.action.run();
	}

	/**
	 * Calls the consumer with whether the command can run, now and on every change.
	 */
	public IDisposable bind(Consumer<Boolean> consumer)
	{
		return this.canRun.bind(consumer);
	}
}
