/*
 * Tests for DataModel saving and loading under Watermarker_data, resolved against the working
 * folder. A model is built and saved, then a fresh model loads it, with template names that need
 * cleaning and a hand-written config. Other tests cover a layer whose image changes during a save,
 * and a save after a failed settings load. Asynchronous steps are chained on runLoop, and file
 * checks run after the loop ends.
 */
package com.bellavio.watermarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.AsyncTest;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.propdb.PropDB;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in the tests' scratch working folder, where DataModel keeps Watermarker_data.
 */
class DataModelTest
{
	/**
	 * A relative File, resolved against the current working folder at each use.
	 */
	private static final File DATA = new File("Watermarker_data");

	/**
	 * The folder is cleaned both before and after each test, so files left by an aborted run
	 * cannot change the result.
	 */
	@BeforeEach
	@AfterEach
	void clean() throws IOException
	{
		MiscIO.forceDelete(DATA);
	}

	@Test
	void savedTemplatesLoadBackAndRemovedOnesAreDeleted() throws IOException
	{
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		// One known pixel, checked again after reload to show that the layer image round-trips
		// exactly.
		image.setRGB(3, 1, 0xFF123456);

		Localizer localizer = new Localizer("english");
		AsyncTest.runLoop(dispatcher ->
		{
			DataModel model = new DataModel(localizer);
			// Set before loading, and expected back as "german" in the second model.
			model.setLanguage(localizer.getOrCreateLanguage("german"));
			Mutable<Template> old = new Mutable<>();
			model.loadAsync(false, null).awaitAndContinueVTask(() ->
			{
				Template logo = new Template(model, "Logo: corner");
				logo.Resize = true;
				logo.MaximumSize.setSize(640, 480);
				logo.setJPEGQuality(0.8f);
				Layer stamp = new Layer(logo, "Stamp");
				stamp.setImage(image);
				stamp.Opacity = 0.25f;
				stamp.Rotation = 0.125;
				stamp.Fill = 0.5;
				stamp.Scale.put(0.3, 0.2);
				stamp.Pivot.put(0, 1);
				stamp.Position.put(0.9, 0.1);
				logo.Objects.add(stamp);
				logo.Objects.add(new Layer(logo, "Placeholder"));
				model.Templates.addElement(logo);
				old.Value = new Template(model, "Old");
				model.Templates.addElement(old.Value);
				// Names that are no folder names of their own: "" and "..".
				model.Templates.addElement(new Template(model, ""));
				// Indices are now Logo 0, Old 1, "" 2 and ".." 3.
				model.Templates.addElement(new Template(model, ".."));
				model.setDefaultTemplate(logo);
				return model.saveSettingsAsync();
			}).awaitAndContinueVTask(() ->
			{
				assertTrue(new File(DATA, "Templates/Old/config.dat").exists());
				// Index 3 is removed before 2, so the earlier index still points at the right
				// template.
				model.Templates.removeElement(model.Templates.get(3));
				model.Templates.removeElement(model.Templates.get(2));
				model.Templates.removeElement(old.Value);
				return model.saveSettingsAsync();
			}).await(() ->
			{
				// A finished save clears Dirty.
				assertFalse(model.Dirty.get());
				dispatcher.dispose();
			});
		});
		// Removing Old and saving deleted its folder.
		assertFalse(new File(DATA, "Templates/Old").exists());
		assertTrue(new File(DATA, "settings.dat").exists());
		// The ":" in "Logo: corner" becomes "_" in the folder name.
		assertTrue(new File(DATA, "Templates/Logo_ corner/config.dat").exists());
		Files.createDirectories(new File(DATA, "Templates/Hand").toPath());
		// The rotation is written in degrees under RotationDeg. The check below expects 90 degrees
		// to load as 0.25 turns.
		Files.writeString(new File(DATA, "Templates/Hand/config.dat").toPath(), "=Hand\nLayers\n\t-x=Turned\n\t\tRotationDeg=90\n", StandardCharsets.UTF_8);

		Localizer newLocalizer = new Localizer("english");
		// German exists before loading, so the saved language name can resolve to it.
		newLocalizer.getOrCreateLanguage("german");
		Mutable<DataModel> loaded = new Mutable<>();
		AsyncTest.runLoop(dispatcher ->
		{
			loaded.Value = new DataModel(newLocalizer);
			loaded.Value.loadAsync(true, null).await(dispatcher::dispose);
		});

		DataModel model = loaded.Value;
		assertEquals("german", model.getLanguage());
		assertSame(newLocalizer.tryGetLanguage("german"), newLocalizer.DefaultLanguage.get());
		// Two templates: Logo and the hand-written Hand. Old and the two oddly named ones are
		// gone.
		assertEquals(2, model.Templates.size());
		Template logo = model.DefaultTemplate.get();
		assertEquals("Logo: corner", logo.Name.get());
		assertTrue(logo.Resize);
		assertEquals(640, logo.MaximumSize.width);
		assertEquals(480, logo.MaximumSize.height);
		assertEquals(0.8f, logo.getJPEGQuality());
		assertEquals(2, logo.Objects.size());

		Layer stamp = logo.Objects.get(0);
		assertEquals("Stamp", stamp.Name);
		assertEquals(0.25f, stamp.Opacity);
		assertEquals(0.125, stamp.Rotation);
		assertEquals(0.5, stamp.Fill);
		assertEquals(0.3, stamp.Scale.X);
		assertEquals(0.2, stamp.Scale.Y);
		assertEquals(0.0, stamp.Pivot.X);
		assertEquals(1.0, stamp.Pivot.Y);
		assertEquals(0.9, stamp.Position.X);
		assertEquals(0.1, stamp.Position.Y);
		assertEquals(0xFF123456, MiscImg.loadImage(stamp.getImageFile()).getRGB(3, 1));
		assertEquals("Placeholder", logo.Objects.get(1).Name);
		assertEquals(null, logo.Objects.get(1).getImageFile());

		// The test does not depend on which of the two templates comes first.
		Template hand = model.Templates.get(0) == logo ? model.Templates.get(1) : model.Templates.get(0);
		assertEquals(0.25, hand.Objects.get(0).Rotation);
		assertFalse(model.Dirty.get());
	}

	@Test
	void anImageSetWhileTheLastSaveIsWritingIsWrittenByTheNextSave() throws IOException
	{
		Files.createDirectories(DATA.toPath());
		PropDB.Node first = new PropDB().getRoot();
		PropDB.Node second = new PropDB().getRoot();
		AsyncTest.runLoop(dispatcher ->
		{
			Layer layer = new Layer(null, "Stamp");
			layer.setImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
			// Changing the image while this write is in progress must not be lost; the second save
			// below has to write the newer image.
			Task<IOException> writing = layer.save(first, DATA).get();
			BufferedImage newer = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
			newer.setRGB(0, 0, 0xFF00FF00);
			layer.setImage(newer);
			writing.awaitAndContinueTask(x -> layer.save(second, DATA).get()).await(x -> dispatcher.dispose());
		});
		// Each save records the image file name as the name of the first child node it adds.
		String written = second.iterator().next().getName();
		// The file from the first save no longer exists once the second save has written its
		// replacement.
		assertFalse(new File(DATA, first.iterator().next().getName()).exists());
		assertEquals(0xFF00FF00, MiscImg.loadImage(new File(DATA, written)).getRGB(0, 0));
	}

	@Test
	void aFailedSettingsLoadIsReportedAndASaveStillWritesEverything() throws IOException
	{
		Files.createDirectories(new File(DATA, "Templates").toPath());
		AsyncTest.runLoop(dispatcher ->
		{
			Localizer localizer = new Localizer("english");
			DataModel model = new DataModel(localizer);
			// As the program's start does, before loading.
			model.setLanguage(localizer.getOrCreateLanguage("english"));
			model.loadAsync(false, null).awaitAndContinueVTask(() ->
			{
				// Templates exists but settings.dat does not, so loading reports exactly one
				// error.
				assertEquals(1, model.getErrorList().getSize());
				model.Templates.addElement(new Template(model, "New"));
				return model.saveSettingsAsync();
			}).await(() ->
			{
				assertFalse(model.Dirty.get());
				dispatcher.dispose();
			});
		});
		// Despite the failed load, the save writes both the settings and the new template.
		assertTrue(new File(DATA, "settings.dat").exists());
		assertTrue(new File(DATA, "Templates/New/config.dat").exists());
	}
}
