/*
 * Forwards info, warning and error messages to android.util.Log after formatting them with
 * String.format. With no arguments the pattern is logged unchanged, so a bare message containing a
 * percent sign is not parsed.
 */
package com.valrenex.tokknox.utils;

import android.util.Log;

/**
 * Log helper that takes a {@link String#format} pattern and its arguments.
 */
public class TokKnoxLog
{
	private TokKnoxLog()
	{
	}

	public static void i(String tag, String format, Object... args)
	{
		Log.i(tag, format(format, args));
	}

	public static void w(String tag, String format, Object... args)
	{
		Log.w(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args)
	{
		Log.e(tag, format(format, args));
	}

	private static String format(String format, Object... args)
	{
		return args == null || args.length == 0 ? format : String.format(format, args);
	}
}
