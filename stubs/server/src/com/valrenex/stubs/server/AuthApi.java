package com.valrenex.stubs.server;

import com.google.gson.JsonObject;

import java.util.Random;

/**
 * The server stand-in's sign-in endpoints: login, logout, password change and reset codes.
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

		server.on("logout", (call, reply) -> {
			call.requireUser();
			call.signOut(server);
		});

		// Stops push to a device: it forgets the device the user logged in from.
		server.on("removePhoneId", (call, reply) -> {
			JsonObject user = call.requireUser();
			if (!user.has("deviceId") || !user.get("deviceId").getAsString().equals(call.required("deviceId")))
				throw new ApiServer.ApiError(404, "Device not registered");
			user.remove("deviceId");
		});

		server.on("updatePassword", (call, reply) -> {
			JsonObject user = call.requireUser();
			user.addProperty("password", call.required("newPassword"));
			user.remove("mustChangePassword");
		});

		// The code would be e-mailed; here it is kept in "pwdResetCodes".
		server.on("reqPwdResetCode", (call, reply) -> {
			String email = call.required("email");
			JsonObject user = findByUsername(server, email);
			if (user == null)
				throw new ApiServer.ApiError(404, "No user with e-mail " + email);
			JsonObject request = new JsonObject();
			request.addProperty("userId", user.get("id").getAsString());
			request.addProperty("email", email);
			request.addProperty("code", String.format("%06d", new Random().nextInt(1000000)));
			server.list("pwdResetCodes").add(request);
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
