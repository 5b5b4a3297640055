package com.valrenex.tokknox.utils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Dates as the API sends them (ISO 8601 strings).
 */
public class DateUtils
{
	public static final DateTime UNIX_EPOCH = new DateTime(0L, DateTimeZone.UTC);

	private DateUtils()
	{
	}

	/**
	 * @return The time, or {@link #UNIX_EPOCH} for a blank or unreadable value.
	 */
	public static DateTime parse(String iso)
	{
		if (StringUtils.isBlank(iso))
			return UNIX_EPOCH;
		try
		{
			return DateTime.parse(iso);
		}
		catch (IllegalArgumentException e)
		{
			return UNIX_EPOCH;
		}
	}
}
