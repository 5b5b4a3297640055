package com.valrenex.stubs.server;

/**
 * The server stand-in's events endpoints.
 */
class EventsApi
{
	static void register(ApiServer server)
	{
	}
}
