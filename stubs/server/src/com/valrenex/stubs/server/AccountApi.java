package com.valrenex.stubs.server;

/**
 * The server stand-in's account endpoints.
 */
class AccountApi
{
	static void register(ApiServer server)
	{
	}
}
