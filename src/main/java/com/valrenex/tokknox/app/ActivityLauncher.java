package com.valrenex.tokknox.app;

import android.content.Context;
import android.content.Intent;

/**
 * Opens activities whose class is named by configuration.
 */
public class ActivityLauncher
{
	private ActivityLauncher()
	{
	}

	/**
	 * @param stringResId A string resource holding the activity's class name.
	 */
	public static Intent createActivityIntentFromResourceString(Context context, int stringResId)
	{
		return new Intent().setClassName(context, context.getString(stringResId));
	}
}
