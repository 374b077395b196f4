package com.bellavio.helpers.io;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MiscIO
{
	/**
	 * Characters that no file system of the supported platforms takes in a file name.
	 */
	private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

	//CONSTRUCTORS
	private MiscIO()
	{}

	//HELPER METHODS
	/**
	 * Deletes a file, or a folder with everything in it. A missing path is no error.
	 */
	public static void forceDelete(File path) throws IOException
	{
		File[] children = path.listFiles();
		if(children != null)
			for(File child : children)
				forceDelete(child);

		Files.deleteIfExists(path.toPath());
	}

	/**
	 * The extension in upper case without the dot: "photo.jpg" gives "JPG", "notes" gives "".
	 */
	public static String getExtension(File file)
	{
		String name = file.getName();
		int indexDot = name.lastIndexOf('.');
		return indexDot == -1 ? "" : Misc.toUpper(name.substring(indexDot + 1));
	}

	public static String getExtensionSafe(File file, String fallback)
	{
		String extension = getExtension(file);
		return extension.isEmpty() ? fallback : extension;
	}

	public static String getWithoutExtension(File file)
	{
		String name = file.getName();
		int indexDot = name.lastIndexOf('.');
		return indexDot == -1 ? name : name.substring(0, indexDot);
	}

	public static File sanitizeFileName(File file)
	{
		return sanitizeFileName(file, new MutableBool(false));
	}

	/**
	 * A name typed in quotes in a file chooser ("\"photo.jpg\"") loses its quotes, and
	 * hadQuotes is set.
	 */
	public static File sanitizeFileName(File file, MutableBool hadQuotes)
	{
		String name = file.getName();
		hadQuotes.Value = name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"");
		if(!hadQuotes.Value)
			return file;

		return new File(file.getParentFile(), name.substring(1, name.length() - 1));
	}

	/**
	 * Makes a name safe as a file or folder name: each invalid or control character is replaced by
	 * '_', or dropped when replace is false. A name left empty or of dots alone ("." and "..") would
	 * name the folder it stands in or the one above, so it gives '_' for each dot or "_" when empty.
	 */
	public static String sanitizeFileName(String name, boolean replace)
	{
		StringBuilder result = new StringBuilder(name.length());
		for(char c : name.toCharArray())
		{
			if(c >= ' ' && INVALID_FILENAME_CHARS.indexOf(c) == -1)
				result.append(c);
			else if(replace)
				result.append('_');
		}
		String safe = result.toString();
		if(safe.equals(".") || safe.equals(".."))
			return safe.replace('.', '_');
		return safe.isEmpty() ? "_" : safe;
	}
}
