package com.bellavio.helpers.localizer.source;

import com.bellavio.helpers.FormatException;

import java.io.IOException;
import java.util.Map;

/**
 * What a language reads its texts from.
 */
public interface LocalizationSource
{
	/**
	 * The texts by key.
	 */
	Map<String, String> load() throws IOException, FormatException;
}
