/*
 * Builds and runs the main Swing window on top of a DataModel and a Localizer. The constructor
 * sets up one shared JFileChooser with an image preview, a title that follows the model's dirty
 * and IO flags, two tabs (template editor and error log), and the menu bar. Menu actions call into
 * DataModel and the TemplateEditor. Objects kept in disposables are disposed only after onExit's
 * shutdown task completes. The default-template menu is rebuilt in place whenever DefaultTemplate
 * or Templates change.
 */
package com.bellavio.watermarker.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.binding.Binding;
import com.bellavio.helpers.binding.Disposables;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.ErrorScreen;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.watermarker.Compatibility;
import com.bellavio.watermarker.DataModel;
import com.bellavio.watermarker.ExportFormat;
import com.bellavio.watermarker.Format;
import com.bellavio.watermarker.Template;
import com.bellavio.watermarker.Watermarker;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UI
{
	public final DataModel DataModel;
	public final Localizer Localizer;

	//region Init
	private final JFrame window;
	/**
	 * Holds the image preview, the template editor and the EDT keepalive, all disposed together
	 * once DataModel.shutDownAsync finishes in onExit.
	 */
	private final Disposables disposables = new Disposables();
	private final TemplateEditor templateEditor;
	/**
	 * One chooser serves image opening, layer opening and export, so each use resets its filters,
	 * title, multi-selection and accessory before showing it.
	 */
	private final JFileChooser fileChooser;
	private final ImagePreview imagePreview;

	public UI(DataModel dataModel, Localizer localizer)
	{
		DataModel = dataModel;
		Localizer = localizer;

		//region File Chooser
		imagePreview = new ImagePreview();
		disposables.addDisposable(imagePreview);

		fileChooser = new JFileChooser();
		// The preview loads images only while it is the accessory. Export turns it off through
		// setImagePreview(false), so picking a save target loads nothing. A null selection is
		// passed to loadImage unchanged.
		fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, (var evt) ->
		{
			if (fileChooser.getAccessory() == imagePreview)
			{
				var selectedFile = fileChooser.getSelectedFile();
				if (selectedFile != null)
					selectedFile = MiscIO.sanitizeFileName(selectedFile);

				imagePreview.loadImage(selectedFile);
			}
		});
		//endregion

		//region Window
		window = new JFrame();

		final String baseTitle = "Watermarker " + Watermarker.VERSION + " by ExampleDev";
		// The title depends on both flags, so a dirty model with IO running shows the base title
		// followed by " *" and then " (...)".
		Binding.bind(dataModel.Dirty, dataModel.DoingIO, (dirty, doingIO) ->
			window.setTitle(baseTitle + (dirty ? " *" : "") + (doingIO ? " (...)" : ""))
		);

		//placeholder icon until the real one has loaded
		window.setIconImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		dataModel.Icon.await(window::setIconImage);
		// The frame never closes by itself; windowClosing routes through onExit so unsaved changes
		// can be confirmed or the exit cancelled.
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				onExit();
			}
		});

		window.setMinimumSize(new Dimension(800, 700));

		final var mainPanel = new JPanel(new BorderLayout());
		window.add(mainPanel);

		//region Tabs
		{
			final var tabbedPane = new JTabbedPane();
			mainPanel.add(tabbedPane, BorderLayout.CENTER);

			//region Tab Editor
			templateEditor = new TemplateEditor(this);
			disposables.addDisposable(templateEditor);
			tabbedPane.addTab("", templateEditor);
			// The indices 0 and 1 used here and for the log tab follow the order of the addTab
			// calls, so reordering the tabs means changing these numbers too.
			localizer.bind("#Tab_Templates", x -> tabbedPane.setTitleAt(0, x));
			//endregion

			//region Tab Log
			final var listErrors = new JList<>(dataModel.getErrorList());
			{
				final var panel = new JPanel(new BorderLayout());
				panel.setOpaque(false);

				final var labelDate = new JLabel();
				panel.add(labelDate, BorderLayout.LINE_START);
				labelDate.setMinimumSize(new Dimension(200, 20));
				labelDate.setPreferredSize(new Dimension(200, 20));

				final var labelException = new JLabel();
				panel.add(labelException, BorderLayout.CENTER);

				// One panel and its two labels serve every row. The renderer overwrites the label
				// texts and returns the same panel each time, and it ignores selection and focus,
				// so selected rows look no different.
				listErrors.setCellRenderer((list, value, index, isSelected, cellHasFocus) ->
				{
					labelDate.setText(value.Date.toString());
					labelException.setText(value.Exception.toString());
					return panel;
				});

				final var scrollPane = new JScrollPane(listErrors);
				scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

				tabbedPane.addTab("", scrollPane);
			}
			localizer.bind("#Tab_Errors", x -> tabbedPane.setTitleAt(1, x));
			//endregion
		}
		//endregion

		window.setJMenuBar(createMenuBar());

		//default size
		window.setSize(1000, 700);
		window.setLocationRelativeTo(null);
		window.setVisible(true);

		// An unhandled exception on this thread's dispatcher removes the menu bar and replaces the
		// content with the error screen, captioned with the current title including any dirty or
		// IO markers.
		Dispatcher.getForCurrentThread().setMainUnhandledExceptionHandler(x ->
		{
			window.setJMenuBar(null);
			ErrorScreen.showAndDump(window.getContentPane(), x, window.getTitle());
		});

		disposables.addDisposable(MiscAWT.createEDTKeepalive());

		//initialize binds last so that they dont get triggered before the GUI is done loading
		dataModel.DefaultTemplate.bind(x -> rebuildDefaultTemplateMenu());
		// Both changes trigger the same full rebuild; createMenuBar has already run the first
		// rebuild, so defaultTemplateMenu exists by now.
		MiscAWT.bind(dataModel.Templates, this::rebuildDefaultTemplateMenu);
	}
	//endregion

	//region Menu
	private JMenuBar createMenuBar()
	{
		final var menuBar = new JMenuBar();

		//region File
		var menu = createMenu(menuBar, "File", 'F');
		{
			createMenuItem(menu, "File_Open", 'O', () ->
			{
				var file = openFileChooser("OpenImage");
				if (file != null)
					DataModel.openImage(file);
			});

			{
				//default export
				var itemExport = createMenuItem(menu, "File_Export", 'E', () -> DataModel.export(
					templateEditor.CurrentTemplate.get(),
					null,
					new ExportFormat(
						(DataModel.CurrentImage.get().getTransparency() == BufferedImage.TRANSLUCENT)
							? Format.Png
							: Format.Jpg
					)
				));

				//export target
				var itemExportTo = createMenuItem(menu, "File_ExportTo", 'R', () ->
				{
					// Saving uses no preview. The image's transparency picks the preselected
					// filter: translucent images start on PNG, all others on JPG.
					setImagePreview(false);
					prepareFileChooser("ExportImage", false, false,
						DataModel.CurrentImage.get().getTransparency() == BufferedImage.TRANSLUCENT
					);
					// Preselects the current image's file so the dialog opens on its name.
					fileChooser.setSelectedFile(DataModel.getCurrentImageFile());
					if (fileChooser.showSaveDialog(window) != JFileChooser.APPROVE_OPTION)
						return;

					final var savePath = fileChooser.getSelectedFile();
					if (savePath == null)
						return;

					// sanitizeFileName sets this flag; when it comes back set, the cleaned name is
					// used exactly as typed and no extension is added.
					final var hadQuotes = new MutableBool(false);
					final var cleanedPath = MiscIO.sanitizeFileName(savePath, hadQuotes);

					ExportFormat format;
					{
						// A chosen extension filter sets the format from its first extension. Any
						// other filter falls back to the typed extension: JPG or JPEG gives Jpg,
						// BMP gives Bmp, and anything else, including none, gives PNG.
						final var filter = fileChooser.getFileFilter();
						if (filter instanceof FileNameExtensionFilter)
						{
							format = ExportFormat.createFromExtension(
								((FileNameExtensionFilter)filter).getExtensions()[0]
							);
						}
						else
						{
							format = new ExportFormat(
								switch (MiscIO.getExtension(cleanedPath))
								{
									case "JPG", "JPEG" -> Format.Jpg;
									case "BMP" -> Format.Bmp;
									default -> Format.Png;
								}
							);
						}
					}

					var typedExtension = MiscIO.getExtension(cleanedPath);
					var wantedExtension = format.getExtension();

					File finalSavePath;
					{
						// A typed extension equal to the upper-cased wanted one keeps the path.
						// Otherwise an extension of at most four characters with no surrounding
						// spaces is replaced by the wanted one, while a longer one stays part of
						// the name: "report.final" saved as PNG becomes "report.final.png".
						if (hadQuotes.Value || typedExtension.equals(Misc.toUpper(wantedExtension)))
						{
							finalSavePath = cleanedPath;
						}
						else
						{
							finalSavePath = new File(
								cleanedPath.getParentFile(),
								(
									((typedExtension.trim().length() == typedExtension.length()) &&
										(typedExtension.length() <= 4)
									)
										? MiscIO.getWithoutExtension(cleanedPath)
										: cleanedPath.getName()
								) + "." + wantedExtension
							);
						}
					}

					DataModel.export(templateEditor.CurrentTemplate.get(), finalSavePath, format);
				});

				// Both export handlers read the current image without a null check, so they stay
				// disabled until both an image and a template are present.
				Binding.bind(DataModel.CurrentImage, templateEditor.CurrentTemplate, (img, tpl) ->
				{
					final var enabled = (img != null) && (tpl != null);
					itemExport.setEnabled(enabled);
					itemExportTo.setEnabled(enabled);
				});
			}

			{
				var itemClose = createMenuItem(menu, "File_Close", 'C', () ->
					DataModel.openImage(null)
				);

				// Closing opens a null image and is only enabled while an image is loaded.
				DataModel.CurrentImage.bind(x -> itemClose.setEnabled(x != null));
			}

			menu.addSeparator();

			{
				var itemSave = createMenuItem(menu, "File_Save", 'S', this::saveSettings);
				// Saving is disabled while the model is doing IO.
				DataModel.DoingIO.bind(x -> itemSave.setEnabled(!x));
			}

			menu.addSeparator();

			createMenuItem(menu, "File_Exit", this::onExit);
		}
		//endregion

		//region Edit
		menu = createMenu(menuBar, "Edit", 'E');
		{
			createMenuItem(menu, "Edit_PasteLayer", 'V', templateEditor::onPaste);

			createMenuItem(menu, "Edit_OpenLayer", () ->
			{
				// The chooser returns null when cancelled, and then no layers are added.
				var files = openFilesChooser("OpenLayers");
				if (files != null)
					templateEditor.addFilesAsync(Arrays.asList(files));
			});
		}
		//endregion

		//region Language
		menu = createMenu(menuBar, "Language", 'L');
		{
			// Iterates the localizer's languages and adds one check item per language.
			for (var language : Localizer)
			{
				var menuItem = new JCheckBoxMenuItem(language.getUiName());
				// The flag icon is applied only once DataModel.Icon has resolved.
				DataModel.Icon.await(x ->
				{
					var icon = language.<Icon>getProperty("flagIcon", null);
					menuItem.setIcon(icon);
					menuItem.setDisabledIcon(icon);
				});
				menu.add(menuItem);

				// The active language is shown checked and disabled, so it cannot be chosen again.
				Localizer.DefaultLanguage.bind(x ->
				{
					menuItem.setEnabled(x != language);
					menuItem.setSelected(x == language);
				});

				// Choosing a language updates the localizer and the model alike.
				menuItem.addActionListener(evt ->
				{
					Localizer.setDefaultLanguage(language);
					DataModel.setLanguage(language);
				});
			}
		}
		//endregion

		defaultTemplateMenu = createMenu(menuBar, "DefaultTemplate", 'a');
		// Initial fill; the binds at the end of the constructor keep it current afterwards.
		rebuildDefaultTemplateMenu();

		return menuBar;
	}
	//endregion

	//region On Exit
	private boolean closing = false;

	/**
	 * Reached from the window's close button and from File_Exit.
	 */
	private void onExit()
	{
		if (DataModel.Dirty.get())
		{
			int result = JOptionPane.showConfirmDialog(window,
				Localizer.translate("#Dlg_SaveOnExit"),
				Localizer.translate("#Dlg_SaveOnExit_Title"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
			);
			// A closed or cancelled dialog aborts the exit. NO continues without saving, and YES
			// saves before continuing, or aborts the exit when saving cannot be started.
			switch (result)
			{
				case JOptionPane.CLOSED_OPTION:
				case JOptionPane.CANCEL_OPTION: return;

				case JOptionPane.YES_OPTION: if (!saveSettings()) return;
			}
		}

		window.dispose();
		// The window is disposed on every accepted exit, but the flag lets shutdown and disposal
		// of the disposables happen only once, even if onExit runs again.
		if (!closing)
		{
			closing = true;
			DataModel.shutDownAsync().await(disposables::dispose);
		}
	}

	/**
	 * Returns true as soon as a save task has started, not when it finishes; onExit disposes the
	 * window without waiting. A null task shows an error and returns false. The cursor shows busy
	 * until the task completes.
	 */
	private boolean saveSettings()
	{
		final VTask task = DataModel.saveSettingsAsync();
		if (task == null)
		{
			JOptionPane.showMessageDialog(window, "cannot save", "error", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			final var oldCursor = window.getCursor();
			window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			task.await(() -> window.setCursor(oldCursor));
		}
		return task != null;
	}
	//endregion

	//region Default Template Menu
	private class DefaultTemplateMenuButton
	{
		public final JCheckBoxMenuItem MenuItem = new JCheckBoxMenuItem();
		public Template Template;

		DefaultTemplateMenuButton()
		{
			// Clicking toggles: if this button's template is already the default, the default is
			// cleared to null, otherwise it is set. Template is read at click time because
			// rebuilds reassign it.
			MenuItem.addActionListener(evt ->
				DataModel.setDefaultTemplate(
					(DataModel.DefaultTemplate.get() == Template) ? null : Template
				)
			);
		}
	}

	private final List<DefaultTemplateMenuButton> defaultTemplateMenuButtons = new ArrayList<>();
	private JMenu defaultTemplateMenu;

	/**
	 * Reuses existing buttons in order and only adds or removes the difference. With 3 buttons and
	 * 5 templates, the first 3 are relabelled and 2 are appended; with 5 buttons and 2 templates,
	 * 2 are relabelled and 3 are removed. Once a button has been appended, the list has changed,
	 * so anyAdded stops any further use of the iterator, which would otherwise fail.
	 */
	private void rebuildDefaultTemplateMenu()
	{
		final var defaultTemplate = DataModel.DefaultTemplate.get();

		final var iterDefaultTemplateMenuButtons = defaultTemplateMenuButtons.iterator();
		boolean anyAdded = false;

		for (var template : MiscLINQ.toIterable(DataModel.Templates.elements()))
		{
			DefaultTemplateMenuButton button;
			if (!anyAdded && iterDefaultTemplateMenuButtons.hasNext())
			{
				button = iterDefaultTemplateMenuButtons.next();
				button.Template = template;
			}
			else
			{
				anyAdded = true;
				button = new DefaultTemplateMenuButton();
				button.Template = template;
				defaultTemplateMenu.add(button.MenuItem);
				defaultTemplateMenuButtons.add(button);
			}

			// The check mark follows identity with the model's current default template.
			button.MenuItem.setSelected(button.Template == defaultTemplate);
			button.MenuItem.setText(button.Template.Name.get());
		}

		while (!anyAdded && iterDefaultTemplateMenuButtons.hasNext())
		{
			final var button = iterDefaultTemplateMenuButtons.next();

			iterDefaultTemplateMenuButtons.remove();
			defaultTemplateMenu.remove(button.MenuItem);
		}
	}
	//endregion

	//region Helpers
	private JMenu createMenu(JMenuBar menuBar, String name, char mnemonic)
	{
		// The name is the initial text and, prefixed with "#Menu_", the localization key that
		// replaces it.
		var menu = menuBar.add(new JMenu(name));
		menu.setMnemonic(mnemonic);
		Localizer.bind("#Menu_" + name, menu::setText);
		return menu;
	}

	private JMenuItem createMenuItem(JMenu menu, String name, Runnable onClick)
	{
		var menuItem = menu.add(new JMenuItem(name));
		menuItem.addActionListener(evt -> onClick.run());
		Localizer.bind("#Menu_" + name, menuItem::setText);
		return menuItem;
	}

	private JMenuItem createMenuItem(JMenu menu, String name, char mnemonic, Runnable onClick)
	{
		var menuItem = createMenuItem(menu, name, onClick);
		// The char becomes a keyboard accelerator with the platform's menu shortcut mask, so 'O'
		// opens the dialog with shortcut+O.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
			mnemonic, Compatibility.getMenuShortcutKeyMaskEx(window.getToolkit())
		));
		return menuItem;
	}
	//endregion

	//region File Chooser Helpers
	private void setImagePreview(boolean on)
	{
		// Removing the accessory also stops the selection listener from loading previews.
		fileChooser.setAccessory(on ? imagePreview : null);
	}

	/**
	 * Used for opening: preview on, with one filter covering every format ImageIO can read.
	 */
	private void prepareFileChooser(String title, boolean multi)
	{
		setImagePreview(true);
		prepareFileChooser(title, multi, true, true);
	}

	private void prepareFileChooser(
		String title, boolean multi, boolean anyImageFormat, boolean transparency
	)
	{
		// Clears filters from earlier uses so that they do not pile up on the shared chooser.
		fileChooser.resetChoosableFileFilters();
		fileChooser.setMultiSelectionEnabled(multi);
		fileChooser.setDialogTitle(Localizer.translate("#FC_" + title));

		// The label lists the reader formats lower-cased, deduplicated and sorted, so "jpg" and
		// "JPG" appear once as "*.jpg"; the filter itself gets the raw array.
		var formats = ImageIO.getReaderFormatNames();

		if (anyImageFormat)
		{
			fileChooser.setFileFilter(new FileNameExtensionFilter(
				Localizer.translate("#FC_Images",
					Arrays.stream(formats)
						.map(x -> "*." + Misc.toLower(x))
						.distinct()
						.sorted(String::compareTo)
						.collect(Collectors.joining(", "))
				),
				formats
			));
		}
		else
		{
			final var jpgFilter = new FileNameExtensionFilter("JPG", "jpg");
			// PNG is set first as the default; JPG replaces it below when the image has no
			// transparency.
			fileChooser.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
			fileChooser.addChoosableFileFilter(jpgFilter);
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP", "bmp"));

			if (!transparency)
				fileChooser.setFileFilter(jpgFilter);
		}
	}

	private File openFileChooser(String title)
	{
		prepareFileChooser(title, false);
		// Returns the sanitized selection, or null when the dialog is not approved.
		return (fileChooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
			? MiscIO.sanitizeFileName(fileChooser.getSelectedFile())
			: null;
	}

	private File[] openFilesChooser(String title)
	{
		prepareFileChooser(title, true);
		// Each selected file is sanitized; the result is null when the dialog is not approved.
		return (fileChooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
			? Stream.of(fileChooser.getSelectedFiles())
				.map(MiscIO::sanitizeFileName)
				.toArray(File[]::new)
			: null;
	}
	//endregion
}
