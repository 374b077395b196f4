/*
 * Describes the JSON language-definition file: a map from language key to its display properties,
 * localization file list and extra string properties.
 */
package com.bellavio.json;

import java.util.Map;

@JSON.Wrap
public class LanguagesJSONFile
{
	//ATTRIBUTES
	@JSON.MapType(LanguageJSONDto.class)
	public Map<String, LanguageJSONDto>	JSON;

	public static class LanguageJSONDto
	{
		//ATTRIBUTES
		public String										uiName;
		/**
		 * -1 marks an absent flag, and the parser skips it.
		 */
		public int											flagID	= -1;
		public String										code;
		public String										authors;
		public String										dateFormat;

		public String[]										files;

		@JSON.MapType(String.class)
		public Map<String, String>							properties;

	}
}
