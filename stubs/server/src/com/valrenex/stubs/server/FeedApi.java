package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server stand-in's feed endpoints: a group's feed read by offset and count (sticky entry
 * first, then newest first), taking the sticky mark off a feed's entry, and deleting entries.
 * Reading needs a session in the group's organization; changing needs its staff.
 *
 * The store is "feedEntries" (seed: data/feeds.json; PostApi adds to it), each entry in the fields
 * the app's FeedEntry reads. An entry still taking its files (finalRequest false) is not shown.
 * Attachment, preview and avatar ("avatar_USERID.png") files are served under /files/.
 */
class FeedApi
{
	static final String ENTRIES = "feedEntries";

	static void register(final ApiServer server)
	{
		server.on("getFeed", (call, reply) -> {
			JsonObject group = groupOfUser(server, call, call.required("feedId"));
			int offset = number(call, "offset");
			int count = number(call, "count");

			List<JsonObject> entries = new ArrayList<>();
			for (JsonElement e : server.list(ENTRIES))
			{
				JsonObject entry = e.getAsJsonObject();
				if (entry.get("feedId").getAsString().equals(group.get("id").getAsString())
						&& !(entry.has("finalRequest") && !entry.get("finalRequest").getAsBoolean()))
					entries.add(entry);
			}
			entries.sort((a, b) -> a.get("sticky").getAsBoolean() != b.get("sticky").getAsBoolean()
					? (a.get("sticky").getAsBoolean() ? -1 : 1)
					: b.get("createTime").getAsString().compareTo(a.get("createTime").getAsString()));

			JsonArray page = new JsonArray();
			for (int i = offset; i < entries.size() && i < offset + count; i++)
				page.add(entries.get(i));
			reply.add("entries", page);
			reply.addProperty("offset", offset);
			reply.addProperty("total", entries.size());
		});

		server.on("removeStickyEntry", (call, reply) -> {
			JsonObject group = groupOfStaff(server, call, call.required("feedId"));
			for (JsonElement e : server.list(ENTRIES))
			{
				JsonObject entry = e.getAsJsonObject();
				if (entry.get("feedId").getAsString().equals(group.get("id").getAsString())
						&& entry.get("sticky").getAsBoolean())
				{
					entry.addProperty("sticky", false);
					entry.remove("stickyUrl");
					reply.add("messageId", entry.get("id"));
					reply.add("senderUid", entry.get("authorId"));
					reply.add("receiverGid", entry.get("feedId"));
					reply.add("orgId", group.get("orgId"));
					reply.add("createTime", entry.get("createTime"));
					return;
				}
			}
			throw new ApiServer.ApiError(404, "The feed has no sticky entry");
		});
	}

	/**
	 * Deletes the feed entry the call's messageId names, for the staff of its group's organization.
	 * MessagesApi's "deleteMessage" calls it first, since feed entries are messages too.
	 * @return False when the id is not a feed entry's.
	 */
	static boolean deleteEntry(ApiServer server, ApiServer.Call call) throws ApiServer.ApiError
	{
		JsonObject entry = server.find(ENTRIES, call.required("messageId"));
		if (entry == null)
			return false;
		groupOfStaff(server, call, entry.get("feedId").getAsString());
		server.list(ENTRIES).remove(entry);
		return true;
	}

	private static JsonObject groupOfUser(ApiServer server, ApiServer.Call call, String groupId) throws ApiServer.ApiError
	{
		JsonObject user = call.requireUser();
		JsonObject group = server.require("groups", groupId);
		if (!user.getAsJsonArray("orgIds").contains(group.get("orgId")))
			throw new ApiServer.ApiError(403, "Not in the feed's organization");
		return group;
	}

	private static JsonObject groupOfStaff(ApiServer server, ApiServer.Call call, String groupId) throws ApiServer.ApiError
	{
		JsonObject group = groupOfUser(server, call, groupId);
		if (!"staff".equals(call.user.get("role").getAsString()))
			throw new ApiServer.ApiError(403, "Only staff may change a feed");
		return group;
	}

	private static int number(ApiServer.Call call, String name) throws ApiServer.ApiError
	{
		try
		{
			int n = Integer.parseInt(call.required(name));
			if (n < 0)
				throw new NumberFormatException();
			return n;
		}
		catch (NumberFormatException e)
		{
			throw new ApiServer.ApiError(400, "Bad parameter " + name);
		}
	}
}
