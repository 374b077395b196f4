package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolPredicate;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Mutable;

public interface BoolObservable extends Observable<Boolean>
{
	/**
	 * Runs the runner once, as soon as the predicate holds: at once if it already does.
	 */
	default void await(BoolPredicate predicate, Runnable runner)
	{
		if(predicate.test(this.get()))
		{
			runner.run();
			return;
		}

		Mutable<IDisposable> binding = new Mutable<>();
		binding.Value = this.bind(x ->
		{
			if(binding.Value != null && predicate.test(x))
			{
				binding.Value.dispose();
				binding.Value = null;
				runner.run();
			}
		});
	}
}
