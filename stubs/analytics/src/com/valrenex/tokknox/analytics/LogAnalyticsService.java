package com.valrenex.tokknox.analytics;

import android.util.Log;

/**
 * Stand-in for the outside analytics service, which is not rebuilt here: it writes what it would
 * record to the log.
 */
public class LogAnalyticsService implements AnalyticsService
{
	private static final String TAG = "Analytics";

	@Override
	public void recordScreenView(String screenViewId, String applicationId)
	{
		Log.i(TAG, "screen view " + screenViewId + " in " + applicationId);
	}

	@Override
	public void recordEvent(String category, String action, String label)
	{
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}
}
