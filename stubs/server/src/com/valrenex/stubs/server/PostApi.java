package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * The server stand-in's post endpoints: a staff member of the group's organization creates an entry
 * in a group's feed (subject, message, sticky mark with its link), then uploads its files one call
 * each until the one with finalRequest=1. A "thumbnail" file is the preview of the media file that
 * follows it. A new sticky entry takes the mark from the feed's earlier one.
 *
 * Entries are kept where FeedApi reads them (FeedApi.ENTRIES), in the fields the app's FeedEntry
 * reads; the replies carry the fields of the app's Message.
 */
class PostApi
{
	static void register(final ApiServer server)
	{
		server.on("newFeedEntry", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonObject group = server.require("groups", call.required("receiverGid"));
			if (!"staff".equals(user.get("role").getAsString())
					|| !user.getAsJsonArray("orgIds").contains(group.get("orgId")))
				throw new ApiServer.ApiError(403, "Only the organization's staff may post to its feeds");
			boolean sticky = "1".equals(call.param("sticky"));
			if (sticky && call.param("urlLink") == null)
				throw new ApiServer.ApiError(400, "A sticky entry needs a link");

			String feedId = group.get("id").getAsString();
			if (sticky)
				for (JsonElement e : server.list(FeedApi.ENTRIES))
					if (feedId.equals(e.getAsJsonObject().get("feedId").getAsString()))
						e.getAsJsonObject().addProperty("sticky", false);

			JsonObject entry = new JsonObject();
			entry.addProperty("id", "e-" + UUID.randomUUID());
			entry.addProperty("feedId", feedId);
			entry.addProperty("authorId", user.get("id").getAsString());
			entry.add("authorDisplayName", user.get("displayName"));
			if (user.has("avatarFileName"))
				entry.add("authorAvatarFileName", user.get("avatarFileName"));
			entry.addProperty("subject", call.param("subject"));
			entry.addProperty("content", call.param("messageText"));
			entry.addProperty("createTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
			entry.addProperty("sticky", sticky);
			if (sticky)
				entry.addProperty("stickyUrl", call.param("urlLink"));
			entry.add("attachments", new JsonArray());
			entry.addProperty("finalRequest", "1".equals(call.param("finalRequest")));
			server.list(FeedApi.ENTRIES).add(entry);
			reply(entry, group, reply);
		});

		server.on("addFileToFeedEntry", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonObject entry = server.require(FeedApi.ENTRIES, call.required("messageId"));
			if (!user.get("id").getAsString().equals(entry.get("authorId").getAsString()))
				throw new ApiServer.ApiError(403, "Not the author of the entry");
			if (entry.get("finalRequest").getAsBoolean())
				throw new ApiServer.ApiError(400, "The entry is complete");
			ApiServer.Upload upload = call.files.get("file");
			if (upload == null)
				throw new ApiServer.ApiError(400, "Missing file");
			String type = call.required("messageType");
			call.required("fileFormat");
			String fileName;
			try
			{
				fileName = server.store(upload);
			}
			catch (IOException e)
			{
				throw new ApiServer.ApiError(500, "Failed to store the file");
			}

			if ("thumbnail".equals(type))
				entry.addProperty("pendingPreviewFileName", fileName);
			else
			{
				JsonObject attachment = new JsonObject();
				attachment.addProperty("mediaType", type);
				attachment.addProperty("mediaFileName", fileName);
				if (entry.has("pendingPreviewFileName"))
					attachment.add("previewFileName", entry.remove("pendingPreviewFileName"));
				if (call.param("duration") != null)
					attachment.addProperty("duration", Math.round(Double.parseDouble(call.param("duration")) * 1000));
				entry.getAsJsonArray("attachments").add(attachment);
			}
			entry.addProperty("finalRequest", "1".equals(call.param("finalRequest")));
			reply(entry, server.require("groups", entry.get("feedId").getAsString()), reply);
		});
	}

	private static void reply(JsonObject entry, JsonObject group, JsonObject reply)
	{
		reply.add("messageId", entry.get("id"));
		reply.add("senderUid", entry.get("authorId"));
		reply.add("receiverGid", entry.get("feedId"));
		reply.add("orgId", group.get("orgId"));
		reply.add("createTime", entry.get("createTime"));
		reply.add("finalRequest", entry.get("finalRequest"));
	}
}
