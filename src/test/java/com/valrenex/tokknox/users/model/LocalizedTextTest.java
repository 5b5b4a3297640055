/*
 * Checks how getTextWithCurrentLocale picks an entry by the default locale: the exact locale
 * first, then an entry for its language, then the entry matching the fallback passed as the second
 * argument. If none of these match, it returns null. Gson reads the lenient JSON here, with
 * unquoted names and single quotes, into the list shared by the test.
 */
package com.valrenex.tokknox.users.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class LocalizedTextTest
{
	/**
	 * Captured when JUnit builds the test instance, before the test changes the default, and put
	 * back in restoreLocale so later tests see the original locale.
	 */
	private final Locale saved = Locale.getDefault();
	private final List<LocalizedText> texts = new Gson().fromJson(
			"[{locale:'en',text:'Expo'},{locale:'fr',text:'Salon'},{locale:'fr_CA',text:'Salon QC'}]",
			new TypeToken<List<LocalizedText>>() {}.getType());

	@After
	public void restoreLocale()
	{
		Locale.setDefault(saved);
	}

	@Test
	public void takesTheCurrentLocaleThenItsLanguageThenTheFallback()
	{
		Locale.setDefault(Locale.CANADA_FRENCH);
		assertEquals("Salon QC", LocalizedText.getTextWithCurrentLocale(texts, Locale.US).getText());
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Salon", LocalizedText.getTextWithCurrentLocale(texts, Locale.US).getText());
		Locale.setDefault(Locale.GERMANY);
		// Trace: GERMANY finds neither de_DE nor de, so the fallback en_US is used, and it matches
		// the 'en' entry by language, giving "Expo".
		assertEquals("Expo", LocalizedText.getTextWithCurrentLocale(texts, Locale.US).getText());
		// The default is still GERMANY and the fallback ja_JP matches nothing in the list, so the
		// result is null rather than any entry.
		assertNull(LocalizedText.getTextWithCurrentLocale(texts, Locale.JAPAN));
	}
}
