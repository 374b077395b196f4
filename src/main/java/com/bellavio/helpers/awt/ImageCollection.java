package com.bellavio.helpers.awt;

import java.awt.image.BufferedImage;

/**
 * The tiles of a sheet of equal tiles, in row order.
 */
public class ImageCollection
{
	//ATTRIBUTES
	public final BufferedImage[] Images;

	//CONSTRUCTORS
	public ImageCollection(BufferedImage sheet, int columns, int rows)
	{
		int width = sheet.getWidth() / columns;
		int height = sheet.getHeight() / rows;

		this.Images = new BufferedImage[columns * rows];
		for(int row = 0; row < rows; ++row)
			for(int column = 0; column < columns; ++column)
				this.Images[row * columns + column] = sheet.getSubimage(column * width, row * height, width, height);
	}
}
