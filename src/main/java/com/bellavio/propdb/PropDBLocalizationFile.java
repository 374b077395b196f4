package com.bellavio.propdb;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.localizer.source.LocalizationSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Texts from a PropDB file: each top-level node is a key, its value the text.
 */
public class PropDBLocalizationFile implements LocalizationSource
{
	//ATTRIBUTES
	private final IDataSource source;

	//CONSTRUCTORS
	public PropDBLocalizationFile(IDataSource source)
	{
		this.source = source;
	}

	//HELPER METHODS
	@Override
	public Map<String, String> load() throws IOException, FormatException
	{
		Map<String, String> texts = new HashMap<>();
		for(PropDB.Node node : PropDB.loadSource(this.source).getRoot())
			texts.put(node.getName(), node.getAsString());
		return texts;
	}
}
