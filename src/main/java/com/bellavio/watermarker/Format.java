package com.bellavio.watermarker;

/**
 * Extension is lowercase and serves both as the file suffix and as the ImageIO format name.
 */
public enum Format
{
	//ATTRIBUTES
	Png("png"), //$NON-NLS-1$
	Jpg("jpg"), //$NON-NLS-1$
	Bmp("bmp"); //$NON-NLS-1$

	//ATTRIBUTES
	public final String Extension;

	//CONSTRUCTORS
	Format(String extension)
	{
		this.Extension = extension;
	}

}
