/*
 * Collects registered language-definition files and parses each, in JSON or PropDB form, into
 * languages on the shared Localizer when a load method is called. For each language it sets
 * properties and registers localization sources with a priority, picking the source reader by file
 * extension. It then asks the Localizer to refresh. All registration must happen before loadTexts
 * or loadTextsAsync, and only one load call is allowed, because start sets a flag that is never
 * cleared.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.DataSourceUtil;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.datasource.ISubableDataSource;
import com.bellavio.helpers.localizer.source.JSONLocalizationFile;
import com.bellavio.helpers.localizer.source.LocalizationSource;
import com.bellavio.json.JSON;
import com.bellavio.json.LanguagesJSONFile;
import com.bellavio.json.LanguagesJSONFile.LanguageJSONDto;
import com.bellavio.propdb.PropDB;
import com.bellavio.propdb.PropDBLocalizationFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class LocalizationParser
{
	//ATTRIBUTES
	private final Localizer					localizer;
	/**
	 * Registered definitions, in registration order; loadTexts walks them in this order.
	 */
	private final ArrayList<MetaInfo>		metaInfos	= new ArrayList<>();

	/**
	 * Set by start; after that, addTexts and any second load call throw IllegalStateException.
	 */
	private boolean							started;

	//CONSTRUCTORS
	public LocalizationParser(Localizer localizer)
	{
		this.localizer = localizer;
	}

	//HELPER METHODS
	public void addTextsPropDB(ISubableDataSource baseDS)
	{
		final String STR_LANGUAGES_TXT = "languages.txt";
		this.addTextsPropDB(baseDS, STR_LANGUAGES_TXT);
	}
	public void addTextsPropDB(ISubableDataSource baseDS, String languageFile)
	{
		this.addTexts(baseDS, languageFile, false);
	}

	public void addTextsJSON(ISubableDataSource baseDS)
	{
		final String STR_LANGUAGES_JSON = "languages.json";
		this.addTextsJSON(baseDS, STR_LANGUAGES_JSON);
	}
	public void addTextsJSON(ISubableDataSource baseDS, String jsonFile)
	{
		this.addTexts(baseDS, jsonFile, true);
	}
	/**
	 * loadTexts and loadTextsAsync use the json flag to choose the parser.
	 */
	public void addTexts(ISubableDataSource baseDS, String languageFile, boolean json)
	{
		this.ensureNotStarted();
		this.metaInfos.add(new MetaInfo(baseDS, languageFile, json));
	}

	private void start()
	{
		this.ensureNotStarted();
		this.started = true;

		// The list cannot grow once started, so its spare capacity can be released.
		this.metaInfos.trimToSize();
	}
	private void ensureNotStarted()
	{
		if(this.started)
			throw new IllegalStateException("Already started");
	}

	public void loadTexts() throws IOException
	{
		this.start();
		for(MetaInfo metaInfo : this.metaInfos)
		{
			// The language file is resolved relative to its base source, and the same base later
			// resolves the localization files it lists.
			IDataSource languageDS = metaInfo.Source.sub(metaInfo.Filename);
			try
			{
				if(metaInfo.JSON)
					this.loadLanguageDef(
							metaInfo.Source,
							JSON.deserialize(DataSourceUtil.loadAsString(languageDS), LanguagesJSONFile.class));
				else
					this.loadLanguageDef(
							metaInfo.Source,
							PropDB.loadSource(languageDS));
			}
			catch(IOException | FormatException ex)
			{
				// IO and format errors are both wrapped with the language file's name; the first
				// failure ends the loop, so earlier definitions stay applied and later ones are
				// not loaded.
				throw new IOException("Could not load texts from '" + languageDS + "'", ex);
			}
		}
	}

	public Task<IOException> loadTextsAsync()
	{
		this.start();
		// The first lambda starts one load per meta info, and the second turns each finished load
		// into an IOException or applies it, returning null on success.
		return Async.forEachEx(
				this.metaInfos,
				metaInfo -> {
					IDataSource languageDS = metaInfo.Source.sub(metaInfo.Filename);
					// Each branch fills exactly one of the PropDB and Json slots of
					// MetaLoadResult, so the handler below can tell the format by which one is
					// non-null.
					if(metaInfo.JSON)
						return Async.runAsyncWrap(() -> JSON.deserialize(DataSourceUtil.loadAsString(languageDS), LanguagesJSONFile.class))
								.awaitAndTranslate(result -> new MetaLoadResult(
										result.Exception,
										null,
										result.Value,
										metaInfo,
										languageDS));
					else
						return PropDB.loadSourceAsync(languageDS)
								.awaitAndTranslate(result -> new MetaLoadResult(
										result.Exception,
										result.Value,
										null,
										metaInfo,
										languageDS));
				},
				result -> {
					if(result.Error != null)
						return new IOException("Could not load texts from '" + result.LanguageSource + "'", result.Error);
					if(result.PropDB != null)
						this.loadLanguageDef(result.MetaInfo.Source, result.PropDB);
					else
						this.loadLanguageDef(result.MetaInfo.Source, result.Json);
					return null;
				});
	}

	private void loadLanguageDef(ISubableDataSource baseDS, PropDB propDB)
	{
		PropDB.Node root = propDB.getRoot();

		// Each top-level child is one language, keyed by node name; getOrCreateLanguage lets
		// several definition files add to the same language.
		for(PropDB.Node languageNode : root)
		{
			String langName = languageNode.getName();

			Language lang = this.localizer.getOrCreateLanguage(langName);

			PropDB.Node nodeProperties = languageNode.tryGetChild("Properties");
			if(nodeProperties != null)
				for(PropDB.Node property : nodeProperties)
				{
					String name = property.getName();
					switch(name)
					{
						// flagID is stored as an int to match the int flagID of the JSON form,
						// while every other property is stored as a string.
						case "flagID":
							//some properties need special handling
							lang.setProperty(name, property.getAsInt());
							break;

						default:
							lang.setProperty(name, property.getAsString());
					}
				}

			PropDB.Node nodeFiles = languageNode.tryGetChild("Files");
			if(nodeFiles == null)
				continue;

			// The Files node's own value is a path prefix joined to each filename with no
			// separator added, e.g. "lang/" + "de.txt" gives "lang/de.txt".
			String basePath = nodeFiles.getAsString();

			for(PropDB.Node fileNode : nodeFiles)
			{
				String entryName = fileNode.getName();

				int prio;
				// The priority comes from the entry name: "texts|3" gives 3, no pipe gives 0, and
				// a non-numeric suffix throws NumberFormatException; the filename itself is the
				// node's value.
				int pipeIndex = entryName.indexOf('|');
				if(pipeIndex == -1)
					prio = 0;
				else
					prio = Integer.parseInt(entryName.substring(pipeIndex + 1));

				String filename = fileNode.getAsString();
				addSource(lang, filename, baseDS.sub(basePath + filename), prio);
			}

		}

		// Refreshed once per definition file, after every language in it has been filled.
		this.localizer.refreshLocalizations();
	}

	private void loadLanguageDef(ISubableDataSource baseDS, LanguagesJSONFile languageFile)
	{
		for(Map.Entry<String, LanguageJSONDto> language : languageFile.JSON.entrySet())
		{
			LanguageJSONDto dto = language.getValue();

			Language lang = this.localizer.getOrCreateLanguage(language.getKey());
			trySetProperty(lang, "uiName", dto.uiName);

			// -1 is the DTO's default, so it means the JSON gave no flagID.
			if(dto.flagID != -1)
				lang.setProperty("flagID", dto.flagID);

			trySetProperty(lang, "code", dto.code);
			trySetProperty(lang, "authors", dto.authors);
			trySetProperty(lang, "dateFormat", dto.dateFormat);

			// Free-form properties are set after the fixed ones, so a key here such as "code" is
			// applied last.
			if(dto.properties != null)
				for(Map.Entry<String, String> entry : dto.properties.entrySet())
					lang.setProperty(entry.getKey(), entry.getValue());

			if(dto.files != null)
				for(String file : dto.files)
				{
					// Same priority rule as the PropDB form: "de.json|2" gives 2, and the file is
					// "de.json".
					int prio;
					int pipeIndex = file.indexOf('|');
					if(pipeIndex == -1)
						prio = 0;
					else
						prio = Integer.parseInt(file.substring(pipeIndex + 1));

					// Unlike the PropDB form, there is no base path prefix, so the file resolves
					// directly under baseDS.
					String filename = pipeIndex == -1 ? file : file.substring(0, pipeIndex);
					addSource(lang, filename, baseDS.sub(filename), prio);
				}
		}

		this.localizer.refreshLocalizations();
	}

	private static void addSource(Language lang, String filename, IDataSource source, int prio)
	{
		LocalizationSource src;
		// The check is case-sensitive: "de.json" gets the JSON reader, while "de.JSON" or any
		// other name gets the PropDB reader.
		if(filename.endsWith(".json"))
			src = new JSONLocalizationFile(source);
		else
			src = new PropDBLocalizationFile(source);
		lang.addSource(src, prio);
	}

	private static void trySetProperty(Language lang, String property, Object value)
	{
		// A null field means the JSON omitted it, and the language keeps whatever value it already
		// had.
		if(value == null)
			return;

		lang.setProperty(property, value);
	}

	/**
	 * Result of one async load: either Error or one parsed file. LanguageSource is the language file
	 * used in error messages, whatever its format.
	 */
	private static final class MetaLoadResult
	{
		public final Exception			Error;
		public final PropDB				PropDB;
		public final LanguagesJSONFile	Json;
		public final MetaInfo			MetaInfo;
		public final IDataSource		LanguageSource;

		MetaLoadResult(Exception error, PropDB propDB, LanguagesJSONFile json, MetaInfo metaInfo, IDataSource languageSource)
		{
			this.Error = error;
			this.PropDB = propDB;
			this.Json = json;
			this.MetaInfo = metaInfo;
			this.LanguageSource = languageSource;
		}
	}

	private static class MetaInfo
	{
		public final ISubableDataSource	Source;
		public final String				Filename;
		/**
		 * Chooses the parser used for this definition at load time.
		 */
		public final boolean			JSON;

		MetaInfo(ISubableDataSource source, String filename, boolean json)
		{
			this.Source = Misc.notNull(source);
			this.Filename = Misc.notNull(filename);
			this.JSON = json;
		}
	}
}
