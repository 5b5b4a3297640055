package com.valrenex.tokknox.location;

import java.util.regex.Pattern;

/**
 * How a location travels in the text of a message: a geo URI (RFC 5870) such as
 * "geo:52.3702,4.8952", which notifications and previews don't show as text.
 */
public class MessageProtocol
{
	private static final Pattern LOCATION = Pattern.compile("^geo:-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?([,;].*)?$");

	/**
	 * @return Whether the text is a location message; false for null or blank text.
	 */
	public static boolean isLocationMessage(String text)
	{
		return text != null && LOCATION.matcher(text.trim()).matches();
	}
}
