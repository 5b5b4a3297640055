package com.valrenex.stubs.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * The server stand-in's account endpoint: the signed-in user's update of names and avatar (the
 * profile itself is UsersApi's queryUserInfo). The avatar is served back as files/avatar_USERID.png;
 * the terms of service and privacy policy pages are seed files in data/files.
 */
class AccountApi
{
	static void register(final ApiServer server)
	{
		server.on("updateMyInfo", (call, reply) -> {
			JsonObject user = call.requireUser();
			String firstName = call.required("firstName").trim();
			String lastName = call.required("lastName").trim();
			if (firstName.isEmpty() || lastName.isEmpty())
				throw new ApiServer.ApiError(400, "First and last names must not be blank");
			ApiServer.Upload avatar = call.files.get("avatar");
			if (avatar != null)
			{
				try
				{
					Files.write(new File(server.filesDir, "avatar_" + user.get("id").getAsString() + ".png").toPath(), avatar.content);
				}
				catch (IOException e)
				{
					throw new ApiServer.ApiError(500, "Failed to store the avatar: " + e);
				}
			}
			user.addProperty("firstName", firstName);
			user.addProperty("lastName", lastName);
			String displayName = call.param("displayName");
			user.addProperty("displayName", displayName != null && !displayName.trim().isEmpty() ? displayName.trim() : firstName + " " + lastName);
			user.addProperty("lastModified", OffsetDateTime.now(ZoneOffset.UTC).toString());
		});
	}
}
