package com.bellavio.helpers.localizer;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.localizer.source.LocalizationSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A language: its properties (uiName, code, flagIcon, ...) and the sources of its texts.
 */
public class Language
{
	//ATTRIBUTES
	public final String							Name;
	private final Map<String, Object>			properties	= new HashMap<>();
	private final List<PrioritizedSource>		sources		= new ArrayList<>();
	private final Map<String, String>			texts		= new HashMap<>();

	//CONSTRUCTORS
	Language(String name)
	{
		this.Name = name;
	}

	//HELPER METHODS
	/**
	 * The uiName property, else the name.
	 */
	public String getUiName()
	{
		return this.getProperty("uiName", this.Name);
	}

	public void setProperty(String name, Object value)
	{
		this.properties.put(name, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(String name, T fallback)
	{
		return (T)this.properties.getOrDefault(name, fallback);
	}

	/**
	 * For a key in several sources, the text of the highest priority wins.
	 */
	public void addSource(LocalizationSource source, int priority)
	{
		this.sources.add(new PrioritizedSource(source, priority));
	}

	/**
	 * Reads every source again, lowest priority first, so higher ones overwrite.
	 */
	void reload() throws IOException, FormatException
	{
		this.texts.clear();
		this.sources.sort(Comparator.comparingInt(x -> x.Priority));
		for(PrioritizedSource source : this.sources)
			this.texts.putAll(source.Source.load());
	}

	/**
	 * The text, or null when this language has none for the key.
	 */
	String tryTranslate(String key)
	{
		return this.texts.get(key);
	}

	private static final class PrioritizedSource
	{
		public final LocalizationSource	Source;
		public final int				Priority;

		PrioritizedSource(LocalizationSource source, int priority)
		{
			this.Source = source;
			this.Priority = priority;
		}
	}
}
