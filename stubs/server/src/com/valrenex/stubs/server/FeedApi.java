package com.valrenex.stubs.server;

/**
 * The server stand-in's feed endpoints.
 */
class FeedApi
{
	static void register(ApiServer server)
	{
	}
}
