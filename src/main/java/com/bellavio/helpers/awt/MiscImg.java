package com.bellavio.helpers.awt;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * Loading, converting, resizing and writing images. Nothing here needs a display.
 */
public final class MiscImg
{
	//CONSTRUCTORS
	private MiscImg()
	{}

	//HELPER METHODS
	/**
	 * A file that ImageIO has no reader for gives an IOException, as a missing one does.
	 */
	public static BufferedImage loadImage(File file) throws IOException
	{
		BufferedImage image = ImageIO.read(file);
		if(image == null)
			throw new IOException("Could not read file '" + file.getPath() + "' as an image");
		return image;
	}

	/**
	 * A class-path image that ships with the program, so a failure is unchecked.
	 */
	public static Image loadImage(String resource)
	{
		try(InputStream stream = MiscImg.class.getResourceAsStream(resource))
		{
			if(stream == null)
				throw new IOException("No resource '" + resource + "'");
			return ImageIO.read(stream);
		}
		catch(IOException ex)
		{
			throw new WrapException("Could not load image '" + resource + "'", ex);
		}
	}

	/**
	 * A class-path image, copied into an image of the given Transparency (OPAQUE, BITMASK or
	 * TRANSLUCENT).
	 */
	public static BufferedImage loadImagePrepared(String resource, int transparency)
	{
		Image image = loadImage(resource);
		return copy(image, image.getWidth(null), image.getHeight(null), transparency == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
	}

	public static Task<FailableResult<BufferedImage, IOException>> loadImageAsync(File file)
	{
		return Async.runAsyncWrap(() -> loadImage(file));
	}

	/**
	 * Any image (a pasted or dropped one may still be loading) as a BufferedImage with alpha.
	 */
	public static BufferedImage prepareImage(Image image)
	{
		Image loaded = new ImageIcon(image).getImage();
		return copy(loaded, loaded.getWidth(null), loaded.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage resizeCopy(BufferedImage image, int width, int height, int imageType)
	{
		return copy(image, width, height, imageType);
	}

	/**
	 * A resized copy with alpha only where the image has it.
	 */
	public static BufferedImage resizePrepared(BufferedImage image, int width, int height)
	{
		return copy(image, width, height, image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Quality from 0 (smallest) to 1 (best).
	 */
	public static void writeJPEG(File file, BufferedImage image, float quality) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);

		// The stream does not cut an existing file to length, so the file is replaced, as
		// ImageIO.write does.
		Files.deleteIfExists(file.toPath());
		try(ImageOutputStream stream = ImageIO.createImageOutputStream(file))
		{
			if(stream == null)
				throw new IOException("Cannot write '" + file.getPath() + "'");
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		finally
		{
			writer.dispose();
		}
	}

	private static BufferedImage copy(Image image, int width, int height, int imageType)
	{
		BufferedImage result = new BufferedImage(width, height, imageType);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}
}
