package com.valrenex.tokknox.users.utils;

import android.content.Context;

/**
 * The last modified times of organizations last seen from the server.
 */
public class OrgHistory extends LastModifiedHistory
{
	private static OrgHistory instance;

	private OrgHistory(Context context)
	{
		super(context, "OrgHistory.pref");
	}

	public static synchronized OrgHistory getInstance(Context context)
	{
		if (instance == null)
			instance = new OrgHistory(context);
		return instance;
	}
}
