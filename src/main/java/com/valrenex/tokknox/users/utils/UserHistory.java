package com.valrenex.tokknox.users.utils;

import android.content.Context;

/**
 * The last modified times of users and groups last seen from the server.
 */
public class UserHistory extends LastModifiedHistory
{
	private static UserHistory instance;

	private UserHistory(Context context)
	{
		super(context, "UserHistory.pref");
	}

	public static synchronized UserHistory getInstance(Context context)
	{
		if (instance == null)
			instance = new UserHistory(context);
		return instance;
	}
}
