package com.valrenex.stubs.server;

/**
 * The server stand-in's messages endpoints.
 */
class MessagesApi
{
	static void register(ApiServer server)
	{
	}
}
