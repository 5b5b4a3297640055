package com.valrenex.tokknox.users.model;

import java.util.List;
import java.util.Locale;

/**
 * A text in one language, such as "en" or "en_US".
 */
public class LocalizedText
{
	private String locale;
	private String text;

	public String getLocale()
	{
		return locale;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * @return The text of the current locale (its language when no country matches), else the one of
	 * the fallback locale or its language, else null.
	 */
	public static LocalizedText getTextWithCurrentLocale(List<LocalizedText> texts, Locale fallback)
	{
		LocalizedText result = find(texts, Locale.getDefault());
		return result != null ? result : find(texts, fallback);
	}

	private static LocalizedText find(List<LocalizedText> texts, Locale locale)
	{
		if (texts == null || locale == null)
			return null;
		LocalizedText languageMatch = null;
		for (LocalizedText text : texts)
		{
			if (text.locale == null)
				continue;
			if (text.locale.equalsIgnoreCase(locale.toString()))
				return text;
			if (languageMatch == null && text.locale.equalsIgnoreCase(locale.getLanguage()))
				languageMatch = text;
		}
		return languageMatch;
	}
}
