package com.valrenex.stubs.server;

/**
 * The server stand-in's calendar endpoints.
 */
class CalendarApi
{
	static void register(ApiServer server)
	{
	}
}
