package com.valrenex.stubs.server;

/**
 * The server stand-in's subscriptions endpoints.
 */
class SubscriptionsApi
{
	static void register(ApiServer server)
	{
	}
}
