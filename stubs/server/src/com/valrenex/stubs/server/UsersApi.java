package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * The server stand-in's users and groups endpoints: all groups and all users of the organization
 * the caller signed into ("signedInOrgId", see EventsApi), and one user's profile. Groups come from
 * data/events.json, users from data/users.json; each carries its "lastModified" time when it has one.
 */
class UsersApi
{
	static void register(final ApiServer server)
	{
		server.on("listAllGroup", (call, reply) -> {
			JsonPrimitive orgId = signedInOrg(call);
			JsonArray groups = new JsonArray();
			for (JsonElement e : server.list("groups"))
				if (orgId.equals(e.getAsJsonObject().get("orgId")))
				{
					JsonObject group = new JsonObject();
					for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet())
						group.add(field.getKey().equals("id") ? "groupId" : field.getKey(), field.getValue());
					groups.add(group);
				}
			reply.add("groups", groups);
		});

		server.on("queryOrgUsers", (call, reply) -> {
			JsonPrimitive orgId = signedInOrg(call);
			JsonArray users = new JsonArray();
			for (JsonElement e : server.list("users"))
				if (e.getAsJsonObject().has("orgIds") && e.getAsJsonObject().getAsJsonArray("orgIds").contains(orgId))
					users.add(profile(e.getAsJsonObject()));
			reply.add("users", users);
		});

		server.on("queryUserInfo", (call, reply) -> {
			call.requireUser();
			reply.add("user", profile(server.require("users", call.required("userId"))));
		});
	}

	private static JsonPrimitive signedInOrg(ApiServer.Call call) throws ApiServer.ApiError
	{
		JsonObject user = call.requireUser();
		if (!user.has("signedInOrgId"))
			throw new ApiServer.ApiError(403, "Not signed into an organization");
		return user.getAsJsonPrimitive("signedInOrgId");
	}

	/** @return What others may see of a user: no password, role or sign-in details. */
	private static JsonObject profile(JsonObject user)
	{
		JsonObject profile = new JsonObject();
		profile.add("userId", user.get("id"));
		for (String field : new String[] {"firstName", "lastName", "displayName", "lastModified"})
			if (user.has(field))
				profile.add(field, user.get(field));
		return profile;
	}
}
