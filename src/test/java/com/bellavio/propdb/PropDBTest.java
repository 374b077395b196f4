/*
 * Tests for PropDB: a tree saved asynchronously and loaded again keeps node names, typed values, a
 * vector, special characters and the root's own value, and malformed text fails with
 * FormatException.
 */
package com.bellavio.propdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.async.AsyncTest;
import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.helpers.math.Vector2D;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropDBTest
{
	@TempDir
	Path folder;

	@Test
	void saveAndLoadKeepNamesValuesAndTheRootValue() throws Exception
	{
		PropDB propDB = new PropDB();
		PropDB.Node root = propDB.getRoot();
		// The root itself carries a value, which must survive the round trip apart from its
		// children.
		root.setValue("My template = #1");
		root.set("Empty", "");
		root.set("Flag", true);
		root.set("Quality", 0.75f);
		PropDB.Node layers = root.add("Layers");
		PropDB.Node image = layers.add("3f2a9c.png");
		// Non-ASCII letters, "#", "=", a backslash and a tab must all be escaped on save and
		// restored on load.
		image.setValue("Logo: große Ecke # = \\ \ttab");
		image.set("Position", new Vector2D(0.25, -1.5));
		// A name starting with "-" and a value with leading and trailing spaces must both come
		// back unchanged.
		layers.add("-8d1e-uuid").setValue("  spaced  ");

		// A folder that does not exist yet, as for a new template.
		File file = this.folder.resolve("new folder/config.dat").toFile();
		// The folder "new folder" does not exist yet, so the save must create it.
		AsyncTest.runLoop(dispatcher -> propDB.saveAsync(file).await(ex ->
		{
			assertNull(ex);
			dispatcher.dispose();
		}));

		PropDB.Node loaded = PropDB.loadSource(new FileSource(file)).getRoot();
		assertEquals("My template = #1", loaded.getAsString());
		// A stored empty string is distinct from a missing key; only the missing key gives the
		// default.
		assertEquals("", loaded.get("Empty", "default"));
		assertEquals("default", loaded.get("Missing", "default"));
		assertTrue(loaded.get("Flag", false));
		assertEquals(0.75f, loaded.get("Quality", 0f));

		PropDB.Node loadedLayers = loaded.tryGetChild("Layers");
		PropDB.Node loadedImage = loadedLayers.tryGetChild("3f2a9c.png");
		assertEquals("Logo: große Ecke # = \\ \ttab", loadedImage.getAsString());
		Vector2D position = new Vector2D();
		// This overload fills the Vector2D passed in rather than returning a value.
		loadedImage.get("Position", position);
		assertEquals(0.25, position.X);
		assertEquals(-1.5, position.Y);
		assertEquals("  spaced  ", loadedLayers.tryGetChild("-8d1e-uuid").getAsString());
	}

	@Test
	void unreadableTextGivesAFormatException() throws IOException
	{
		// One text jumps three tab levels below a top-level node, and the other uses the unknown
		// escape "\q".
		for(String text : new String[] { "Layers\n\t\t\ttoo deep=1\n", "name=bad \\q escape\n" })
		{
			File file = this.folder.resolve("bad.dat").toFile();
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
			assertThrows(FormatException.class, () -> PropDB.loadSource(new FileSource(file)), text);
		}
	}
}
