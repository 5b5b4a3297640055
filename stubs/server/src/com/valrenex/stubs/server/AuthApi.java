package com.valrenex.stubs.server;

import com.google.gson.JsonObject;

/**
 * The server stand-in's sign-in endpoints.
 */
class AuthApi
{
	static void register(final ApiServer server)
	{
		server.on("login", (call, reply) -> {
			JsonObject user = findByUsername(server, call.required("username"));
			if (user == null || !user.get("password").getAsString().equals(call.required("password")))
				throw new ApiServer.ApiError(1001, "Wrong username or password");
			call.signIn(server, user);
			String deviceId = call.param("deviceId");
			if (deviceId != null)
				user.addProperty("deviceId", deviceId);
			reply.addProperty("userId", user.get("id").getAsString());
			reply.addProperty("displayName", user.get("displayName").getAsString());
			reply.addProperty("role", user.get("role").getAsString());
			reply.addProperty("requiredToChangePassword", user.has("mustChangePassword") && user.get("mustChangePassword").getAsBoolean());
		});
	}

	static JsonObject findByUsername(ApiServer server, String username)
	{
		for (com.google.gson.JsonElement e : server.list("users"))
			if (e.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username))
				return e.getAsJsonObject();
		return null;
	}
}
