/*
 * Tests for LocalizationParser, which fills a Localizer from a language definition file in PropDB
 * or JSON form. Each language lists its text files with optional priorities. Files are written to
 * a temporary folder, loaded with loadTexts or loadTextsAsync, and then checked through Language
 * and translate. A final check runs against the program's own resources and the JVM default
 * locale.
 */
package com.bellavio.helpers.localizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.AsyncTest;
import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.helpers.datasource.Resource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalizationParserTest
{
	/** Every key the window binds or translates. */
	private static final String[] KEYS = ("#Tab_Templates #Tab_Errors #Menu_File #Menu_File_Open #Menu_File_Export #Menu_File_ExportTo "
			+ "#Menu_File_Close #Menu_File_Save #Menu_File_Exit #Menu_Edit #Menu_Edit_PasteLayer #Menu_Edit_OpenLayer #Menu_Language "
			+ "#Menu_DefaultTemplate #Dlg_SaveOnExit #Dlg_SaveOnExit_Title #FC_OpenImage #FC_ExportImage #FC_OpenLayers #FC_Images "
			+ "#Label_TemplateName #Label_TemplateResize #Label_TemplateResizeMax #Label_JPEGQuality #Label_Layers #Label_LayerName "
			+ "#Ctrl_PosX #Ctrl_PosY #Ctrl_ScaleX #Ctrl_ScaleY #Ctrl_PivotX #Ctrl_PivotY #Ctrl_Fill #Ctrl_Rotation #Ctrl_Opacity "
			+ "#List_Add_TT #List_Remove_TT #List_Up_TT #List_Down_TT #List_Deselect_TT").split(" ");

	@TempDir
	Path folder;

	/**
	 * Files are written as UTF-8 so the texts read back the same on any platform charset.
	 */
	private void write(String name, String text) throws IOException
	{
		Files.writeString(this.folder.resolve(name), text, StandardCharsets.UTF_8);
	}

	@Test
	void propDBDefinitionLoadsWithPrioritiesAndFallback() throws IOException
	{
		// The tab depth gives the nesting. "Files=lang_" is a prefix joined to each child file
		// name, so main becomes lang_en.txt. The "|5" and "|1" suffixes are priorities.
		this.write("languages.txt", "english\n\tProperties\n\t\tuiName=English\n\t\tflagID=2\n\tFiles=lang_\n\t\tmain=en.txt\n\t\tpatch|5=en_patch.txt\n"
				+ "german\n\tProperties\n\t\tcode=de\n\tFiles=lang_\n\t\tmain|1=de.txt\n");
		this.write("lang_en.txt", "#Hello=Hello\n#Bye=Bye\n#Only=English only\n");
		this.write("lang_en_patch.txt", "#Bye=Goodbye\n");
		this.write("lang_de.txt", "#Hello=Hallo\n");

		Localizer localizer = new Localizer("english");
		LocalizationParser parser = new LocalizationParser(localizer);
		parser.addTextsPropDB(new FileSource(this.folder.toFile()));
		parser.loadTexts();

		Language english = localizer.tryGetLanguage("english");
		assertEquals("English", english.getUiName());
		// The stored "2" comes back as an Integer, not a String.
		assertEquals(Integer.valueOf(2), english.getProperty("flagID", null));

		List<String> bound = new ArrayList<>();
		// Trace of bound: "Hello" when bound, "Hello" again on switching to english, and "Hallo"
		// on switching to german. The callback fires on each default-language change even when the
		// text is the same.
		localizer.bind("#Hello", bound::add);
		localizer.setDefaultLanguage(english);
		// "#Bye" exists in both English files, and the patch with priority 5 wins.
		assertEquals("Goodbye", localizer.translate("#Bye"));

		localizer.setDefaultLanguage(localizer.tryGetLanguage("german"));
		// German has no "#Only", so the text comes from the english language named in the
		// constructor.
		assertEquals("English only", localizer.translate("#Only"));
		// A key found in no language translates to itself.
		assertEquals("#Missing", localizer.translate("#Missing"));
		assertEquals(List.of("Hello", "Hello", "Hallo"), bound);
		// A second loadTexts on the same parser throws IllegalStateException.
		assertThrows(IllegalStateException.class, parser::loadTexts);
	}

	@Test
	void jsonDefinitionLoadsAsync() throws IOException
	{
		// The JSON keys uiName, flagID, code, authors and dateFormat sit beside a nested
		// properties object. Files carry the same "|priority" suffix, and the order in the array
		// does not matter: en_patch.json (5) overrides en.json (1) for "#Sign".
		this.write("languages.json", "{\"english\": {\"uiName\": \"English\", \"flagID\": 3, \"code\": \"en\", \"authors\": \"Ann\","
				+ " \"dateFormat\": \"d.M.\", \"properties\": {\"region\": \"UK\"}, \"files\": [\"en_patch.json|5\", \"en.json|1\"]}}");
		this.write("en.json", "{\"#Greet\": \"Hi %s\", \"#Sign\": \"Ann\"}");
		this.write("en_patch.json", "{\"#Sign\": \"Ann B.\"}");

		Localizer localizer = new Localizer("english");
		LocalizationParser parser = new LocalizationParser(localizer);
		parser.addTextsJSON(new FileSource(this.folder.toFile()));
		Mutable<IOException> error = new Mutable<>();
		AsyncTest.runLoop(dispatcher -> parser.loadTextsAsync().await(ex ->
		{
			error.Value = ex;
			dispatcher.dispose();
		}));

		assertEquals(null, error.Value);
		// English is the only language defined, and the test relies on it being chosen whatever
		// the machine's locale is.
		Language english = localizer.setDefaultLanguageBySystemLanguage();
		assertEquals(3, (int)english.getProperty("flagID", -1));
		assertEquals("UK", english.getProperty("region", null));
		assertEquals("d.M.", english.getProperty("dateFormat", null));
		// Extra arguments fill the "%s" in the text, so "Hi %s" with "Bob" gives "Hi Bob".
		assertEquals("Hi Bob", localizer.translate("#Greet", "Bob"));
		assertEquals("Ann B.", localizer.translate("#Sign"));
	}

	@Test
	void aMissingOrUnreadableFileGivesAnErrorThatNamesIt() throws IOException
	{
		LocalizationParser parser = new LocalizationParser(new Localizer("english"));
		parser.addTextsPropDB(new FileSource(this.folder.toFile()));
		// With no languages.txt present, the IOException message must contain the file's full
		// path.
		IOException ex = assertThrows(IOException.class, parser::loadTexts);
		assertTrue(ex.getMessage().contains(this.folder.resolve("languages.txt").toString()), ex.getMessage());

		this.write("languages.json", "{ not json");
		LocalizationParser asyncParser = new LocalizationParser(new Localizer("english"));
		asyncParser.addTextsJSON(new FileSource(this.folder.toFile()));
		Mutable<IOException> error = new Mutable<>();
		// The asynchronous load delivers its error as the await argument instead of throwing.
		AsyncTest.runLoop(dispatcher -> asyncParser.loadTextsAsync().await(result ->
		{
			error.Value = result;
			dispatcher.dispose();
		}));
		assertNotNull(error.Value);
		assertTrue(error.Value.getMessage().contains("languages.json"), error.Value.getMessage());
	}

	@Test
	void programTextsHaveEveryKeyInEnglishAndGerman() throws IOException
	{
		Localizer localizer = new Localizer("english");
		LocalizationParser parser = new LocalizationParser(localizer);
		// These are the texts the program ships. Every key in KEYS must exist in both languages,
		// and tryTranslate returns null for a missing one.
		parser.addTextsPropDB(new Resource("/res/text/"));
		parser.loadTexts();

		for(String name : new String[] { "english", "german" })
			for(String key : KEYS)
				assertNotNull(localizer.tryGetLanguage(name).tryTranslate(key), name + " " + key);

		// Locale.setDefault changes the whole JVM, so the old locale is restored in finally to
		// keep later tests unaffected.
		Locale system = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.GERMANY);
			assertSame(localizer.tryGetLanguage("german"), localizer.setDefaultLanguageBySystemLanguage());
			assertEquals("Datei", localizer.translate("#Menu_File"));
			Locale.setDefault(Locale.FRANCE);
			// No language matches France, so English is chosen.
			assertSame(localizer.tryGetLanguage("english"), localizer.setDefaultLanguageBySystemLanguage());
		}
		finally
		{
			Locale.setDefault(system);
		}
	}
}
