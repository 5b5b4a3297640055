package com.valrenex.tokknox.utils.gson;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Hands out the one Gson of the app, which reads and writes the Joda time types.
 */
public class GsonFactory
{
	private static Gson gson;

	public static synchronized Gson obtain()
	{
		if (gson == null)
			gson = Converters.registerAll(new GsonBuilder()).create();
		return gson;
	}
}
