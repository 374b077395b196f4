/*
 * Tests for data sources: preloaded file bytes shadow later changes on disk until unload, and
 * class-path resources resolve sub-paths and report missing ones.
 */
package com.bellavio.helpers.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavio.helpers.async.AsyncTest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSourceTest
{
	@TempDir
	Path folder;

	@Test
	void preloadedBytesServeLoadUntilUnloaded() throws IOException
	{
		Path file = this.folder.resolve("sub/data.txt");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "first");
		IDataSource source = new FileSource(this.folder.toFile()).sub("sub").sub("data.txt");

		// The preload reads "first" into memory, so after the file is rewritten load still returns
		// the old text.
		AsyncTest.runLoop(dispatcher -> source.preloadAsync().await(ex ->
		{
			assertNull(ex);
			dispatcher.dispose();
		}));
		Files.writeString(file, "second");
		assertEquals("first", DataSourceUtil.loadAsString(source));

		// Once unloaded, both load and openBufferedStream read the file from disk again.
		source.unload();
		assertEquals("second", DataSourceUtil.loadAsString(source));
		assertEquals("second", new String(source.openBufferedStream().readAllBytes()));
	}

	@Test
	void resourcesAreReadFromTheClassPath() throws IOException
	{
		// The sub-path is joined with a slash, as the toString check below shows. A missing
		// resource gives FileNotFoundException only when it is loaded.
		ISubableDataSource texts = new Resource("/res/text");
		assertTrue(DataSourceUtil.loadAsString(texts.sub("languages.txt")).startsWith("english"));
		IDataSource missing = texts.sub("missing.txt");
		assertThrows(FileNotFoundException.class, missing::load);
		assertEquals("/res/text/missing.txt", missing.toString());
	}
}
