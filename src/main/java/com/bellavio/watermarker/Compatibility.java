/*
 * Finds Toolkit.getMenuShortcutKeyMaskEx by reflection once at class load and calls it when it
 * exists, falling back to the older getMenuShortcutKeyMask otherwise, so the same code runs on
 * runtimes with or without the newer method.
 */
package com.bellavio.watermarker;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.WrapException;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Compatibility
{
	/**
	 * Null when the lookup failed, which selects the fallback call.
	 */
	private static final Method mtdGetMenuShortcutKeyMaskEx;

	static
	{
		Method mtd;
		try
		{
			mtd = Toolkit.class.getMethod("getMenuShortcutKeyMaskEx");
			Log.Developer.info("Java 10+ detected");
		}
		catch(NoSuchMethodException | SecurityException ex)
		{
			mtd = null;
			Log.Developer.info("Java 8/9 detected");
		}
		mtdGetMenuShortcutKeyMaskEx = mtd;
	}

	private Compatibility()
	{}

	public static int getMenuShortcutKeyMaskEx(Toolkit tk) throws HeadlessException
	{
		if(mtdGetMenuShortcutKeyMaskEx == null)
			return tk.getMenuShortcutKeyMask();

		try
		{
			return (int)mtdGetMenuShortcutKeyMaskEx.invoke(tk);
		}
		catch(InvocationTargetException | IllegalAccessException ex)
		{
			// A HeadlessException thrown inside the reflective call is rethrown unwrapped so
			// callers see what a direct call would throw; any other failure becomes a
			// WrapException.
			if(ex instanceof InvocationTargetException)
			{
				Throwable cause = ex.getCause();
				if(cause instanceof HeadlessException)
					throw(HeadlessException)cause;
			}
			throw new WrapException(ex);
		}
	}
}
