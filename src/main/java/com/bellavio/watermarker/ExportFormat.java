/*
 * Names an image output format either as a known Format or as a raw extension string; each
 * constructor sets exactly one of the two fields.
 */
package com.bellavio.watermarker;

import com.bellavio.helpers.MiscLINQ;

public class ExportFormat
{
	//ATTRIBUTES
	public final String	StringFormat;
	public final Format	RealFormat;

	//HELPER METHODS
	public static ExportFormat createFromExtension(String extension)
	{
		// The match is case-sensitive: "jpg" maps to Jpg, while "JPG" or "gif" stay raw strings.
		Format find = MiscLINQ.firstOrDefault(Format.values(), x -> x.Extension.equals(extension));
		if(find != null)
			return new ExportFormat(find);
		else
			return new ExportFormat(extension);
	}

	//CONSTRUCTORS
	public ExportFormat(String format)
	{
		this.StringFormat = format;
		this.RealFormat = null;
	}
	public ExportFormat(Format format)
	{
		this.RealFormat = format;
		this.StringFormat = null;
	}

	//Getters
	public String getExtension()
	{
		return this.RealFormat == null ?
				this.StringFormat :
				this.RealFormat.Extension;
	}

	public String getExportFormat()
	{
		// The extension also serves as the ImageIO format name.
		return this.getExtension();
	}

}
