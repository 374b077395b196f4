package com.bellavio.helpers.localizer;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Texts by key in the chosen (default) language. A key that language lacks falls back to the
 * language named in the constructor, then to the key itself. Languages iterate in the order they
 * were created.
 */
public class Localizer implements ILocalizer, Iterable<Language>
{
	//ATTRIBUTES
	private final String						fallbackLanguageName;
	private final Map<String, Language>			languages			= new LinkedHashMap<>();
	private final List<TextBinding>				bindings			= new ArrayList<>();
	private final MyObservable<Language>		defaultLanguage		= new MyObservable<>(null);
	public final Observable<Language>			DefaultLanguage		= this.defaultLanguage.Getter;

	//CONSTRUCTORS
	public Localizer(String defaultLanguageName)
	{
		this.fallbackLanguageName = defaultLanguageName;
	}

	//HELPER METHODS
	public void setDefaultLanguage(Language language)
	{
		this.defaultLanguage.set(language);
		this.updateBindings();
	}

	/**
	 * Chooses the language whose "code" property is the system's language, else the one named in
	 * the constructor.
	 */
	public Language setDefaultLanguageBySystemLanguage()
	{
		String systemCode = Locale.getDefault().getLanguage();
		Language chosen = this.getOrCreateLanguage(this.fallbackLanguageName);
		for(Language language : this)
			if(systemCode.equals(language.getProperty("code", null)))
				chosen = language;

		this.setDefaultLanguage(chosen);
		return chosen;
	}

	public Language getOrCreateLanguage(String name)
	{
		return this.languages.computeIfAbsent(name, Language::new);
	}

	public Language tryGetLanguage(String name)
	{
		return this.languages.get(name);
	}

	/**
	 * Reads every language's sources again and updates every bound text. A source that cannot be
	 * read throws a WrapException that names it.
	 */
	public void refreshLocalizations()
	{
		for(Language language : this)
		{
			try
			{
				language.reload();
			}
			catch(IOException | FormatException ex)
			{
				throw new WrapException("Could not load the texts of language '" + language.Name + "'", ex);
			}
		}
		this.updateBindings();
	}

	public String translate(String key)
	{
		String text = null;
		Language language = this.DefaultLanguage.get();
		if(language != null)
			text = language.tryTranslate(key);

		Language fallback = this.tryGetLanguage(this.fallbackLanguageName);
		if(text == null && fallback != null)
			text = fallback.tryTranslate(key);

		return text == null ? key : text;
	}

	/**
	 * The text with the arguments filled in, as by String.format.
	 */
	public String translate(String key, Object... args)
	{
		return String.format(this.translate(key), args);
	}

	@Override
	public IDisposable bind(String key, Consumer<String> consumer)
	{
		TextBinding binding = new TextBinding(key, consumer);
		this.bindings.add(binding);
		consumer.accept(this.translate(key));
		return () -> this.bindings.remove(binding);
	}

	private void updateBindings()
	{
		for(TextBinding binding : new ArrayList<>(this.bindings))
			binding.Consumer.accept(this.translate(binding.Key));
	}

	@Override
	public Iterator<Language> iterator()
	{
		return this.languages.values().iterator();
	}

	private static final class TextBinding
	{
		public final String				Key;
		public final Consumer<String>	Consumer;

		TextBinding(String key, Consumer<String> consumer)
		{
			this.Key = key;
			this.Consumer = consumer;
		}
	}
}
