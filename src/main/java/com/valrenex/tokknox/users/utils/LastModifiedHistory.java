package com.valrenex.tokknox.users.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.DateTime;

import java.util.Iterator;
import java.util.List;

/**
 * The last modified times of items (by ID) last seen from the server, kept on the device.
 */
abstract class LastModifiedHistory
{
	private final SharedPreferences prefs;

	LastModifiedHistory(Context context, String prefFile)
	{
		prefs = context.getApplicationContext().getSharedPreferences(prefFile, Context.MODE_PRIVATE);
	}

	/**
	 * Returns true if the item has a newer last modified time than the one kept for it, or has
	 * none kept; false for a null time.
	 */
	public synchronized boolean hasUpdated(String id, DateTime lastModified)
	{
		if (lastModified == null)
			return false;
		return !prefs.contains(id) || lastModified.getMillis() > prefs.getLong(id, 0);
	}

	/**
	 * Keeps the last modified times of the items; both lists are in the same order.
	 */
	public synchronized void update(List<String> ids, List<DateTime> lastModifieds)
	{
		SharedPreferences.Editor editor = prefs.edit();
		Iterator<DateTime> times = lastModifieds.iterator();
		for (String id : ids)
			editor.putLong(id, times.next().getMillis());
		editor.commit();
	}
}
