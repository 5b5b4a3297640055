package com.valrenex.stubs.server;

/**
 * The server stand-in's post endpoints.
 */
class PostApi
{
	static void register(ApiServer server)
	{
	}
}
