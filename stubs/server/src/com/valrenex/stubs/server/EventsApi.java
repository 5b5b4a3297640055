package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The server stand-in's events endpoints: the organizations (events) a user belongs to, signing
 * into one of them and the unread entries of their feeds. Seeded from data/events.json ("orgs",
 * "groups"); the org a user signed into is kept as the user's "signedInOrgId". An entry of
 * "feedEntries" is unread by a user until its "readBy" holds the user's id.
 */
class EventsApi
{
	static void register(final ApiServer server)
	{
		server.on("queryUserOrgs", (call, reply) -> {
			JsonArray orgs = new JsonArray();
			for (JsonElement id : orgIds(call.requireUser()))
			{
				JsonObject org = server.find("orgs", id.getAsString());
				if (org != null)
					orgs.add(org);
			}
			reply.add("orgs", orgs);
		});

		server.on("signInOrg", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonObject org = server.require("orgs", call.required("orgId"));
			if (!orgIds(user).contains(org.get("id")))
				throw new ApiServer.ApiError(403, "Not a member of organization " + org.get("id").getAsString());
			user.addProperty("signedInOrgId", org.get("id").getAsString());
			reply.add("org", org);
		});

		// By org, then by each group whose feed the user reads: the org's alert group and the
		// groups he is a member of.
		server.on("queryUnreadCounts", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonPrimitive userId = user.getAsJsonPrimitive("id");
			JsonObject counts = new JsonObject();
			for (JsonElement orgId : orgIds(user))
			{
				JsonObject org = server.find("orgs", orgId.getAsString());
				if (org == null)
					continue;
				JsonElement alertGroupId = org.getAsJsonObject("data").get("alertGroupId");
				JsonObject groups = new JsonObject();
				for (JsonElement e : server.list("groups"))
				{
					JsonObject group = e.getAsJsonObject();
					if (orgId.equals(group.get("orgId"))
							&& (group.get("id").equals(alertGroupId) || group.getAsJsonArray("userIds").contains(userId)))
						groups.addProperty(group.get("id").getAsString(), unread(server, group.get("id"), userId));
				}
				counts.add(orgId.getAsString(), groups);
			}
			reply.add("unreadCounts", counts);
		});
	}

	private static JsonArray orgIds(JsonObject user)
	{
		return user.has("orgIds") ? user.getAsJsonArray("orgIds") : new JsonArray();
	}

	private static int unread(ApiServer server, JsonElement feedId, JsonPrimitive userId)
	{
		int count = 0;
		for (JsonElement e : server.list("feedEntries"))
		{
			JsonObject entry = e.getAsJsonObject();
			if (feedId.equals(entry.get("feedId")) && !(entry.has("readBy") && entry.getAsJsonArray("readBy").contains(userId)))
				count++;
		}
		return count;
	}
}
