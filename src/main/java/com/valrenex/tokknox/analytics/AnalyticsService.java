package com.valrenex.tokknox.analytics;

/**
 * Records what the user looks at and does.
 */
public interface AnalyticsService
{
	void recordScreenView(String screenViewId, String applicationId);

	void recordEvent(String category, String action, String label);
}
