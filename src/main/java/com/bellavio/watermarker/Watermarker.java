/*
 * Parses the command line and starts the watermarking program either with a Swing window or
 * headless. "-s" or "-silent" selects headless mode, "-t" names a template, and every argument not
 * starting with "-" is taken as an image file. Headless mode runs a dispatcher on the main thread,
 * loads texts and the data model, watermarks each file, then disposes the dispatcher so the
 * blocking wait returns. In UI mode the same startup runs on the event dispatch thread and then
 * opens the first file.
 */
package com.bellavio.watermarker;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.localizer.LocalizationParser;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.watermarker.ui.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public final class Watermarker
{
	public static final String VERSION = "1.4";

	public static void main(final String[] argsArr)
	{
		System.out.println("Arguments (" + argsArr.length + "):");
		for (String arg : argsArr)
			System.out.println(arg);

		// Copied into an ArrayList because the template name is removed below, and the list from
		// Arrays.asList is fixed-size.
		final List<String> args = new ArrayList<>(Arrays.asList(argsArr));
		final boolean silent = args.contains("-s") || args.contains("-silent");
		// "-s" alone gives false, "-s -ui" gives true, and no flags gives true, so dialogs appear
		// unless silent mode is chosen without "-ui".
		final boolean ui = !silent || args.contains("-ui");

		//specified template
		final String templateToUse;
		{
			// indexOf yields -1 when "-t" is absent, so the index becomes 0 and fails the test
			// below. For ["-t", "a", "x.png"] the index is 1, and "a" is removed so it is not also
			// read as a file.
			final int templateIndex = args.indexOf("-t") + 1;

			if (templateIndex > 0)
			{
				if (args.size() > templateIndex)
					templateToUse = args.remove(templateIndex);
				else
				{
					alert("-t parameter given without template", ui);
					return;
				}
			}
			else
				templateToUse = null;
		}

		//params that don't start with '-' will be intepreted as files passed
		final List<File> files = args.stream()
				.filter(x -> !x.startsWith("-"))
				.map(File::new)
				.collect(Collectors.toList());

		if (silent)
		{ //run silently (wait for completion)

			// Silent mode with no files does nothing and main simply returns.
			if (!files.isEmpty())
			{
				ThreadDispatcher.createRunnerForCurrentThread(mainDispatcher ->
				{
					//create instance
					final Watermarker watermarker = new Watermarker(ui);

					//register handler for error list
					watermarker.dataModel.getErrorList().addListDataListener(new ListDataListener()
					{
						@Override
						public void intervalAdded(final ListDataEvent e)
						{
							// The event's range is inclusive at both ends, so one event can report
							// several errors.
							for (int i = e.getIndex0(); i <= e.getIndex1(); ++i)
								alert(Misc.printException(watermarker.dataModel.getErrorList().getElementAt(i).Exception), ui);
						}

						@Override
						public void intervalRemoved(final ListDataEvent e) {}

						@Override
						public void contentsChanged(final ListDataEvent e) {}
					});

					//load stuff
					watermarker.startHeadlessAsync(templateToUse)
							.awaitAndContinueVTask(() -> //create watermarked images
									Async.forEach(files, //process all passed files
											f -> watermarker.dataModel.createWatermarkedImageAsync(f, templateToUse),
											x -> {}))
							.await(mainDispatcher::dispose);
				}).waitBlockingCrashOnInterrupt();
			}

		}
		else
		{ //spawn UI

			//create an edt runner
			EDTDispatcher.initialize().dispatch(() ->
			{
				//create instance
				final Watermarker watermarker = new Watermarker(ui);

				//load stuff
				final VTask t = watermarker.startUIAsync();

				// Only the first file is shown, and only after startup has completed.
				if (!files.isEmpty())  //files have been passed: display
					//only run after startup has completed
					t.await(() -> watermarker.dataModel.openImage(files.get(0)));
			});
		}
	}

	static void alert(final String text, final boolean ui)
	{
		// The message always goes to stderr; the dialog is added only in UI mode.
		if (ui)
			JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);

		System.err.println(text);
	}

	private final Localizer localizer = new Localizer("english");

	final DataModel dataModel = new DataModel(localizer);

	//language stuff
	private final LocalizationParser parser = new LocalizationParser(localizer);

	private Watermarker(final boolean ui)
	{
		// The handler binds to the dispatcher of the thread running the constructor, which is why
		// both callers construct inside their dispatcher's task.
		Dispatcher.getForCurrentThread().setMainUnhandledExceptionHandler(x -> alert("Unhandled: " + Misc.printException(x), ui));

		parser.addTextsPropDB(new Resource("/res/text/"));
	}

	private VTask startUIAsync()
	{
		return startAsync(true, null);
	}

	private VTask startHeadlessAsync(final String onlyLoadThisTemplate)
	{
		return startAsync(false, onlyLoadThisTemplate);
	}

	private VTask startAsync(final boolean startUI, final String onlyLoadThisTemplate)
	{
		// Texts must finish loading before the language is chosen and the UI is built; the
		// returned task chains the data model's load after that.
		return Async.enforceV(parser.loadTextsAsync()).awaitAndContinueVTask(() ->
		{
			//set default language based on system locale.
			dataModel.setLanguage(localizer.setDefaultLanguageBySystemLanguage());

			//immediately set look and feel
			MiscAWT.setSystemLookAndFeel();

			//load view
			if (startUI)
				new UI(dataModel, localizer);

			// The UI path passes null, so only headless runs restrict loading to a single
			// template.
			return dataModel.loadAsync(startUI, onlyLoadThisTemplate);
		});
	}
}
