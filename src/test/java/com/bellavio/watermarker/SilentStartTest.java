/*
 * End-to-end tests of the silent "-s" mode: run starts Watermarker in a child JVM with the
 * temporary folder as its working folder. Templates and settings are written there beforehand,
 * input images are generated, and results are checked from the output files' centre pixels, sizes
 * and bytes. Error cases are checked from the child's stderr text.
 */
package com.bellavio.watermarker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does, in a child process in a scratch working folder.
 */
public class SilentStartTest
{
	@TempDir
	Path folder;

	/**
	 * Runs Watermarker.main with the arguments and returns its stderr; it must end by itself.
	 */
	private String run(String... args) throws IOException, InterruptedException
	{
		// The child uses the same Java and class path as the tests, headless so no window can
		// open.
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), Watermarker.class.getName()));
		command.addAll(Arrays.asList(args));
		// Stdout is discarded. Stderr is read to the end before waitFor, so a child that writes a
		// lot cannot block on a full pipe.
		Process process = new ProcessBuilder(command).directory(this.folder.toFile())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		byte[] stderr = process.getErrorStream().readAllBytes();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the process ended");
		return new String(stderr, StandardCharsets.UTF_8);
	}

	/**
	 * A one-colour image, in the format that its file's extension names.
	 */
	public static void writeImage(File file, Color color, int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < width; ++x)
			for(int y = 0; y < height; ++y)
				image.setRGB(x, y, color.getRGB());
		// The format is the text after the first dot, so "a.jpg" is written as "jpg".
		ImageIO.write(image, file.getName().substring(file.getName().indexOf('.') + 1), file);
	}

	/**
	 * A template with one opaque layer covering the whole canvas.
	 */
	private void writeTemplate(String name, Color color, String settings) throws IOException
	{
		Path templateFolder = this.folder.resolve("Watermarker_data/Templates/" + name);
		Files.createDirectories(templateFolder);
		writeImage(templateFolder.resolve("layer.png").toFile(), color, 10, 10);
		// The leading "=" line sets the root value to the template's name. Any extra settings go
		// before the Layers block.
		Files.writeString(templateFolder.resolve("config.dat"), "=" + name + "\n" + settings
				+ "Layers\n\tlayer.png=Layer\n\t\tOpacity=1.0\n\t\tScale=1.0,1.0\n\t\tFill=1.0\n", StandardCharsets.UTF_8);
	}

	private Color centre(String name) throws IOException
	{
		BufferedImage image = ImageIO.read(this.folder.resolve(name).toFile());
		return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
	}

	private static void assertNear(Color expected, Color actual)
	{
		// The sum of channel differences must stay below 40, which allows for JPEG loss.
		assertTrue(Math.abs(expected.getRed() - actual.getRed()) + Math.abs(expected.getGreen() - actual.getGreen())
				+ Math.abs(expected.getBlue() - actual.getBlue()) < 40, "expected " + expected + " but was " + actual);
	}

	@Test
	void watermarksFilesWithTheDefaultOrTheNamedTemplate() throws Exception
	{
		this.writeTemplate("Red", Color.RED, "");
		// MaxWidth=20 limits b.png (30 x 40) to a width of 20. The height of 600 is never reached.
		this.writeTemplate("Green", Color.GREEN, "Resize=true\nMaxWidth=20\nMaxHeight=600\nJPEGQuality=0.9\n");
		Files.writeString(this.folder.resolve("Watermarker_data/settings.dat"), "DefaultTemplate=Red\n");
		writeImage(this.folder.resolve("a.jpg").toFile(), Color.BLUE, 40, 30);
		writeImage(this.folder.resolve("b.png").toFile(), Color.WHITE, 30, 40);

		// Without -t the default Red is used. Outputs are named with "_wm" before the extension,
		// and a JPEG input stays a JPEG.
		this.run("-s", "a.jpg", "b.png");
		assertNear(Color.RED, this.centre("a_wm.jpg"));
		assertNear(Color.RED, this.centre("b_wm.png"));
		assertEquals("jpeg", ImageIO.getImageReaders(ImageIO.createImageInputStream(this.folder.resolve("a_wm.jpg").toFile())).next().getFormatName().toLowerCase());

		this.run("-s", "-t", "Green", "b.png");
		assertNear(Color.GREEN, this.centre("b_wm.png"));
		assertEquals(20, ImageIO.read(this.folder.resolve("b_wm.png").toFile()).getWidth());

		// A JPEG with the template's quality, written over a larger file, is the same as a fresh one.
		Path output = this.folder.resolve("a_wm.jpg");
		Files.delete(output);
		this.run("-s", "-t", "Green", "a.jpg");
		byte[] fresh = Files.readAllBytes(output);
		// Zero bytes four times the fresh length. If the new write did not replace the whole file,
		// the old tail would remain and the arrays would differ.
		Files.write(output, new byte[fresh.length * 4]);
		this.run("-s", "-t", "Green", "a.jpg");
		assertArrayEquals(fresh, Files.readAllBytes(output));
	}

	@Test
	void mistakesAreReportedOnStderrAndTheProcessEnds() throws Exception
	{
		writeImage(this.folder.resolve("a.jpg").toFile(), Color.BLUE, 40, 30);
		Files.writeString(this.folder.resolve("broken.png"), "not an image");

		// "-t" as the last argument, with no template name after it.
		assertTrue(this.run("-s", "-t").contains("-t parameter given without template"));

		// Templates saved, none of them ticked as the default.
		this.writeTemplate("Red", Color.RED, "");
		// An empty DefaultTemplate leaves Red saved but not the default, so no output file may
		// appear.
		Files.writeString(this.folder.resolve("Watermarker_data/settings.dat"), "DefaultTemplate=\n");
		assertTrue(this.run("-s", "a.jpg").contains("No default template"));
		assertFalse(Files.exists(this.folder.resolve("a_wm.jpg")));

		assertTrue(this.run("-s", "-t", "Blue", "a.jpg").contains("Template 'Blue' was not found"));
		// The text file named .png must produce a read error, not a crash.
		assertTrue(this.run("-s", "-t", "Red", "broken.png").contains("Could not read file 'broken.png' as an image"));
	}
}
