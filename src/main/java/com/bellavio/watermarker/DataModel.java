/*
 * Holds the watermarker's state: template list, error list, current image, default template,
 * language and observable busy and unsaved-change flags. loadAsync reads the settings file and
 * template folders in the background, and saveSettingsAsync writes settings and templates and
 * removes files queued for deletion; both keep DoingIO true while they run. Watermarking applies a
 * template to an image and writes the result beside the input or to a chosen file. Removing a
 * template only queues its files in DeletedFiles, and they are deleted on the next save.
 */
package com.bellavio.watermarker;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSource;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.VTaskSource;
import com.bellavio.helpers.awt.ImageCollection;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.Language;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.propdb.PropDB;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.ListModel;

public class DataModel
{
	//SUBCLASSES
	public class TemplatesListModel extends DefaultListModel<Template>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Fires a change for the template's row so list views redraw it; returns false if the
		 * template is not in the model.
		 */
		public boolean update(Template template)
		{
			int index = this.indexOf(template);
			if(index == -1)
				return false;

			this.fireContentsChanged(this, index, index);
			return true;
		}

		@Override
		public void addElement(Template element)
		{
			super.addElement(element);

			setDirty();
		}

		public boolean removeElement(Template obj)
		{
			setDirty();

			// Removing the default template clears the default, so DefaultTemplate does not keep
			// pointing at a removed entry.
			if(obj == DefaultTemplate.get())
				setDefaultTemplate(null);

			File templateFolder = obj.getFolder();
			if(templateFolder != null)
			{
				// Files are only queued here; saveSettingsAsync deletes them.
				for(Layer layer : obj.Objects)
				{
					File layerFile = layer.getImageFile();
					if(layerFile != null)
						DeletedFiles.add(layerFile);
				}

				DeletedFiles.add(templateFolder);
			}

			return super.removeElement(obj);
		}
	}

	//ATTRIBUTES
	public final TemplatesListModel										Templates			= new TemplatesListModel();
	/**
	 * Every reported error is appended here and exposed through getErrorList as a ListModel.
	 */
	private final DefaultListModel<ErrorEntry>							exceptions			= new DefaultListModel<>();
	private final MyBoolObservable										doingIO				= new MyBoolObservable(false);
	public final BoolObservable											DoingIO				= this.doingIO.Getter;

	private final MyBoolObservable											dirty				= new MyBoolObservable(false);
	public final BoolObservable											Dirty				= this.dirty.Getter;

	private final MyObservable<BufferedImage>				currentImage = new MyObservable<>(null);
	public final Observable<BufferedImage>							CurrentImage			= this.currentImage.Getter;

	/**
	 * Name read from settings; it is resolved to a Template only after all templates have loaded.
	 */
	private String														defaultTemplateName	= "";
	private final MyObservable<Template>								_defaultTemplate	= new MyObservable<>(null);
	public final Observable<Template>									DefaultTemplate		= this._defaultTemplate.Getter;

	private final TaskSource<Image>										taskSourceIcon		= new TaskSource<>();
	public final Task<Image>											Icon				= this.taskSourceIcon.getTask();

	/**
	 * Pending deletions; the set is emptied when a save queues them.
	 */
	public final Set<File>												DeletedFiles		= new HashSet<>();

	private String														language;

	private PropDB														propDBSettings;

	private boolean														loaded				= false;

	private File currentImageFile;
	private final VTaskSource											taskLoadedSource	= new VTaskSource();
	/**
	 * Resolved relative to the working directory.
	 */
	private final File													folderSettings		= new File(".", "Watermarker_data");								//$NON-NLS-1$ //$NON-NLS-2$
	private final File													fileSettings		= new File(this.folderSettings, "settings.dat");	//$NON-NLS-1$
	public final File													TemplatesFolder		= new File(this.folderSettings, "Templates");		//$NON-NLS-1$

	private final Localizer												localizer;

	private VTask taskShutDown;

	//CONSTRUCTORS
	public DataModel(Localizer localizer)
	{

		this.localizer = Misc.notNull(localizer);

		MiscAWT.bind(this.Templates, () -> this.dirty.set(true));

		//reset because this gets set to true because of binding
		this.dirty.set(false);
	}

	//HELPER METHODS
	public VTask loadAsync(boolean loadUI, String onlyLoadThisTemplate)
	{
		this.doingIO.set(true);

		// When loadUI is false the chain starts from an already completed task.
		VTask taskUI = VTask.COMPLETED_TASK;
		if(loadUI)
			//load the images on a background thread
			taskUI = Async.runAsyncEnforced(() -> {
				ImageCollection flags = new ImageCollection(MiscImg.loadImagePrepared("/res/flags.png", 1), 1, 2); //$NON-NLS-1$
				Image imgIcon = MiscImg.loadImage("/res/icon.png"); //$NON-NLS-1$

				//the returned runnable applies the loaded images once the task has completed
				return() ->
				{
					// flags.Images[0] becomes the german flag and flags.Images[1] the english one.
					this.localizer.getOrCreateLanguage("german") //$NON-NLS-1$
							.setProperty("flagIcon", new ImageIcon(flags.Images[0])); //$NON-NLS-1$
					this.localizer.getOrCreateLanguage("english") //$NON-NLS-1$
							.setProperty("flagIcon", new ImageIcon(flags.Images[1])); //$NON-NLS-1$

					this.taskSourceIcon.setResult(imgIcon);
				};
			}).awaitAndContinue(Runnable::run);

		// Settings load only after the UI images; a missing data folder is treated as a first run
		// with empty settings and no templates.
		return taskUI.awaitAndContinueTask(() -> Task.runAsync(this.folderSettings::exists)).awaitAndContinueVTask(rootFolderExists -> {

			if(!rootFolderExists)
			{
				this.propDBSettings = new PropDB();
				this.load(this.propDBSettings.getRoot());
				return VTask.COMPLETED_TASK;
			}

			return PropDB.loadSourceAsync(new FileSource(this.fileSettings)).awaitAndContinueTask(result -> {

				if(result.Exception == null)
				{
					this.propDBSettings = result.Value;
					this.load(result.Value.getRoot());
				}
				else
				{
					// An unreadable settings file is reported, and the settings start empty too.
					this.addException(result.Exception);
					this.propDBSettings = new PropDB();
				}

				// The folder listing runs in a wrapped task so a failure arrives as
				// folders.Exception instead of being thrown.
				return Async.runAsyncWrap(() -> MiscLINQ.toList(MiscLINQ.filter(this.TemplatesFolder.listFiles(), File::isDirectory)));

			}).awaitAndContinueVTask(folders -> {

				if(folders.Exception != null)
					this.addException(folders.Exception);
				else
				{
					//if single template mode
					String onlyTemplate = (!loadUI && onlyLoadThisTemplate == null) ? this.defaultTemplateName : onlyLoadThisTemplate;

					return Async.forEach(
							folders.Value,
							dir -> Template.loadAsync(this, dir, onlyTemplate),
							template -> {
								// Null results are skipped and not added to the list.
								if(template != null)
									this.Templates.addElement(template);
							});
				}
				return VTask.COMPLETED_TASK;
			});

		}).awaitAndContinue(() -> {
			// The default is looked up by name only after every template is listed; if no name
			// matches, it stays null.
			this._defaultTemplate.set(this.getTemplate(this.defaultTemplateName));

			this.loaded = true;
			this.doingIO.set(false);
			this.taskLoadedSource.setFulfilled();

			// Adding the loaded templates set dirty, so it is reset once loading is done.
			this.dirty.set(false);
		});
	}

	private void load(PropDB.Node root)
	{
		// An absent key keeps the current value.
		this.defaultTemplateName = root.get("DefaultTemplate", this.defaultTemplateName); //$NON-NLS-1$
		this.language = root.get("Language", this.language); //$NON-NLS-1$
		// An unknown language name leaves the Localizer's default language unchanged.
		Language lang = this.localizer.tryGetLanguage(this.language);
		if(lang != null)
			this.localizer.setDefaultLanguage(lang);
	}

	private void save(PropDB.Node root)
	{
		Template defaultTemplate = this.DefaultTemplate.get();
		// No default template is stored as "", which matches no template unless one has an empty
		// name.
		root.set("DefaultTemplate", defaultTemplate == null ? "" : defaultTemplate.Name.get()); //$NON-NLS-1$
		root.set("Language", this.language); //$NON-NLS-1$
	}

	public VTask saveSettingsAsync()
	{
		// Returns null rather than a task while other IO is running, so callers must check for
		// null.
		if(this.DoingIO.get())
			return null;

		try
		{
			this.doingIO.set(true);

			this.save(this.propDBSettings.getRoot());

			List<Supplier<Task<IOException>>> saveTasks = new ArrayList<>();
			saveTasks.add(() -> this.propDBSettings.saveAsync(this.fileSettings));
			for(Template t : MiscLINQ.toIterable(this.Templates.elements()))
			{
				t.save(saveTasks);
				// A folder still used by a listed template is taken out of the deletion queue.
				this.DeletedFiles.remove(t.getFolder());
			}

			for(File path : this.DeletedFiles)
				saveTasks.add(
						() -> Async.runAsyncWrap(() -> {
							MiscIO.forceDelete(path);
						}));

			// Cleared before the delete tasks run, so a failed deletion is reported but not queued
			// again.
			this.DeletedFiles.clear();

			// Each non-null exception goes to the error list, and the flags are reset only after
			// all save tasks finish.
			return Async.forEach(saveTasks, Supplier::get, exception -> {
				if(exception != null)
					this.addException(exception);
			}).awaitAndContinue(() -> {
				this.dirty.set(false);
				this.doingIO.set(false);
			});
		}
		catch(RuntimeException ex)
		{
			// Reset on a synchronous failure so DoingIO does not stay true.
			this.doingIO.set(false);
			throw ex;
		}
	}

	public Task<Boolean> createWatermarkedImageAsync(File fileInput, String templateToUse)
	{
		Template template;
		if(templateToUse == null)
		{
			template = this.DefaultTemplate.get();
			if(template == null)
			{
				this.addException(new Exception("No default template '" + this.defaultTemplateName + "' found"));
				// A null result signals a missing template, while false is used for image I/O
				// failures.
				return new Task<>(null);
			}
		}
		else
		{
			template = this.getTemplate(templateToUse);
			if(template == null)
			{
				this.addException(new Exception("Template '" + templateToUse + "' was not found"));
				return new Task<>(null);
			}
		}

		return MiscImg.loadImageAsync(fileInput).awaitAndContinueTask(result -> {

			if(result.Exception != null)
			{
				this.addException(result.Exception);
				return new Task<>(false);
			}

			// Only the exact strings "JPG" or "JPEG" select JPEG output; any other extension is
			// written as PNG.
			String inputFileExtension = MiscIO.getExtension(fileInput);
			return this.watermarkAndWriteImageAsync(
					result.Value,
					template,
					fileInput,
					null,
					new ExportFormat(inputFileExtension.equals("JPG") || inputFileExtension.equals("JPEG") ? Format.Jpg : Format.Png)); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	public Task<Boolean> export(Template template, File fileOutput, ExportFormat format)
	{
		return this.watermarkAndWriteImageAsync(this.CurrentImage.get(), template, this.currentImageFile, fileOutput, format);
	}

	private Task<Boolean> watermarkAndWriteImageAsync(BufferedImage imgSource, Template template, File fileInput, File fileOutputMaybe, ExportFormat format)
	{
		final String STR__WM = "_wm."; //$NON-NLS-1$

		BufferedImage imgResult = template.watermarkImage(imgSource);
		// The source is flushed even when it is CurrentImage's image, as with export.
		imgSource.flush();

		Float jpgQuality = template.getJPEGQuality();
		return Async.runAsyncWrap(() -> {

			File fileOutput;
			File folder = fileInput.getParentFile();
			if(fileOutputMaybe != null)
				fileOutput = fileOutputMaybe;
			else
			{
				// E.g. "photo.JPG" with Jpg output becomes "photo_wm.jpg" in the same folder; a
				// name without a dot just gets "_wm." and the extension appended.
				int indexFileExtensionDot = fileInput.getName().lastIndexOf('.');
				String filename = (indexFileExtensionDot == -1 ? fileInput.getName() : fileInput.getName().substring(0, indexFileExtensionDot)) + STR__WM + format.getExtension();
				fileOutput = new File(folder, filename);
			}

			//if is jpg with quality parameter
			if(format.RealFormat == Format.Jpg && jpgQuality != null)
				MiscImg.writeJPEG(fileOutput, imgResult, jpgQuality);
			else //otherwise don't write any image flags
				ImageIO.write(imgResult, format.getExportFormat(), fileOutput);

		}).awaitAndTranslate(exception -> {
			if(exception != null)
			{
				this.addException(exception);
				return false;
			}
			return true;
		});
	}

	public VTask shutDownAsync()
	{
		// The first call decides the task, and later calls return that same task.
		if(this.taskShutDown == null)
			this.startShutDown();
		return this.taskShutDown;
	}

	private void startShutDown()
	{
		// The wait only happens for IO that runs after loading finished; during the initial load,
		// shutdown completes at once.
		if(this.loaded && this.DoingIO.get())
		{
			VTaskSource taskShutDownSource = new VTaskSource();
			this.DoingIO.await(x -> !x, taskShutDownSource::setFulfilled);

			this.taskShutDown = taskShutDownSource.getTask();
		}
		else
			this.taskShutDown = VTask.COMPLETED_TASK;
	}

	private Template getTemplate(String templateName)
	{
		// Returns the first template whose name matches, or null if none does.
		return MiscLINQ.firstOrDefault(this.Templates.elements(), x -> x.Name.get().equals(templateName));
	}

	public void setDefaultTemplate(Template template)
	{
		// Compared by identity, so setting the current default again does not mark the model
		// dirty.
		if(template != this.DefaultTemplate.get())
		{
			this._defaultTemplate.set(template);
			this.setDirty();
		}
	}

	public String getLanguage()
	{
		return this.language;
	}

	public VTask waitForLoadedAsync()
	{
		return this.taskLoadedSource.getTask();
	}

	public ListModel<ErrorEntry> getErrorList()
	{
		return this.exceptions;
	}

	public void addException(Throwable ex)
	{
		this.exceptions.addElement(new ErrorEntry(ex));
	}

	public void openImage(File trg)
	{
		this.currentImageFile = trg;
		try
		{
			// Passing null closes the image; if loading fails, CurrentImage keeps its old image
			// while currentImageFile already points to trg.
			this.currentImage.set(trg == null ? null : MiscImg.loadImage(trg));
		}
		catch(IOException e)
		{
			this.addException(e);
		}
	}

	public void setDirty()
	{
		this.dirty.set(true);
	}

	public File getCurrentImageFile()
	{
		return this.currentImageFile;
	}

	public void setLanguage(Language language)
	{

		String name = language.Name;
		// Compared by name, so only a real change marks the model dirty.
		if(!name.equals(this.language))
		{
			this.language = language.Name;
			this.setDirty();
		}
	}

}
