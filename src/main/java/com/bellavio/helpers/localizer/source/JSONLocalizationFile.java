/*
 * Each load reads the source again as UTF-8 text and parses it through the JSON helper into the
 * Texts holder's map.
 */
package com.bellavio.helpers.localizer.source;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.datasource.DataSourceUtil;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.json.JSON;

import java.io.IOException;
import java.util.Map;

/**
 * Texts from a JSON object of key/text pairs.
 */
public class JSONLocalizationFile implements LocalizationSource
{
	//ATTRIBUTES
	private final IDataSource source;

	//CONSTRUCTORS
	public JSONLocalizationFile(IDataSource source)
	{
		this.source = source;
	}

	//HELPER METHODS
	@Override
	public Map<String, String> load() throws IOException, FormatException
	{
		// Empty or malformed JSON throws FormatException.
		return JSON.deserialize(DataSourceUtil.loadAsString(this.source), Texts.class).JSON;
	}

	/**
	 * The whole document becomes the map field, so no enclosing name is needed.
	 */
	@JSON.Wrap
	private static class Texts
	{
		//ATTRIBUTES
		@JSON.MapType(String.class)
		public Map<String, String> JSON;
	}
}
