package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

/**
 * The server stand-in's messages endpoints: a signed-in user sends a message to a user or a group,
 * in one call or as a message whose parts (text, file, event) follow in separate calls until the
 * one with finalRequest=1; gets a message by id; marks it read or unread; deletes it.
 *
 * The store is "messages" (seed: data/messages.json). Each message holds the fields the app's
 * Message reads (messageId, senderUid, receiverUid or receiverGid, orgId, createTime, finalRequest,
 * messageParts, info) and, per user, "readBy" and "deletedFor" (user ids). The reply's readStatus
 * is the caller's. A user sees the messages he sent or was sent, and those of a group he belongs to
 * (userIds or adminIds) or of an alert or public group of one of his orgs. Deleting hides a message
 * from the caller alone; when its sender or an admin of its group deletes it, it is gone for all.
 * Feed entries (FeedApi's "feedEntries") are messages too: deleting one goes to FeedApi.
 */
class MessagesApi
{
	static void register(final ApiServer server)
	{
		server.on("sendMessageToUser", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonObject receiver = server.require("users", call.required("receiverUid"));
			String orgId = null;
			for (JsonElement org : user.getAsJsonArray("orgIds"))
				if (receiver.getAsJsonArray("orgIds").contains(org))
				{
					orgId = org.getAsString();
					break;
				}
			if (orgId == null)
				throw new ApiServer.ApiError(403, "Receiver is in none of the sender's organizations");
			JsonObject message = newMessage(server, call, user, orgId);
			message.addProperty("receiverUid", receiver.get("id").getAsString());
			reply(message, user, reply);
		});

		server.on("sendMessageToGroup", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonObject group = server.require("groups", call.required("receiverGid"));
			if (!isMember(group, user))
				throw new ApiServer.ApiError(403, "Not a member of the group");
			JsonObject message = newMessage(server, call, user, group.get("orgId").getAsString());
			message.addProperty("receiverGid", group.get("id").getAsString());
			if (group.has("type") && "alert".equals(group.get("type").getAsString()))
			{
				JsonObject info = new JsonObject();
				info.addProperty("feature", "alert");
				message.add("info", info);
			}
			reply(message, user, reply);
		});

		server.on("addTextToMessage", (call, reply) -> {
			JsonObject message = openMessage(server, call);
			message.getAsJsonArray("messageParts").add(part(call.required("messageType"), call.required("messageText"), null));
			finish(message, call, reply);
		});

		server.on("addEventToMessage", (call, reply) -> {
			JsonObject message = openMessage(server, call);
			message.getAsJsonArray("messageParts").add(part(call.required("messageType"), call.required("eventData"), null));
			finish(message, call, reply);
		});

		server.on("addFileToMessage", (call, reply) -> {
			JsonObject message = openMessage(server, call);
			ApiServer.Upload upload = call.files.get("file");
			if (upload == null)
				throw new ApiServer.ApiError(400, "Missing file");
			JsonObject info = new JsonObject();
			try
			{
				info.addProperty("fileName", server.store(upload));
			}
			catch (IOException e)
			{
				throw new ApiServer.ApiError(500, "Failed to store the file");
			}
			info.addProperty("fileFormat", call.required("fileFormat"));
			for (String key : new String[] {"width", "height", "duration", "folder", "tags"})
				if (call.param(key) != null)
					info.addProperty(key, call.param(key));
			message.getAsJsonArray("messageParts").add(part(call.required("messageType"), null, info));
			finish(message, call, reply);
		});

		server.on("getMessageByMessageId", (call, reply) -> {
			JsonObject user = call.requireUser();
			reply(visibleMessage(server, user, call.required("messageId")), user, reply);
		});

		server.on("updateMessageStatus", (call, reply) -> {
			JsonObject user = call.requireUser();
			JsonObject message = visibleMessage(server, user, call.required("messageId"));
			JsonPrimitive userId = new JsonPrimitive(user.get("id").getAsString());
			JsonArray readBy = message.getAsJsonArray("readBy");
			readBy.remove(userId);
			if (Boolean.parseBoolean(call.required("isRead")))
				readBy.add(userId);
		});

		// A feed entry's id goes to FeedApi.
		server.on("deleteMessage", (call, reply) -> {
			if (FeedApi.deleteEntry(server, call))
				return;
			JsonObject user = call.requireUser();
			JsonObject message = visibleMessage(server, user, call.required("messageId"));
			String userId = user.get("id").getAsString();
			JsonObject group = message.has("receiverGid") ? server.find("groups", message.get("receiverGid").getAsString()) : null;
			if (userId.equals(message.get("senderUid").getAsString())
					|| group != null && group.getAsJsonArray("adminIds").contains(new JsonPrimitive(userId)))
				server.list("messages").remove(message);
			else
				message.getAsJsonArray("deletedFor").add(new JsonPrimitive(userId));
		});
	}

	/** Makes and keeps a message from the caller, with its inline text when the call has one. */
	private static JsonObject newMessage(ApiServer server, ApiServer.Call call, JsonObject user, String orgId)
	{
		JsonObject message = new JsonObject();
		String id = "m-" + UUID.randomUUID().toString().substring(0, 8);
		message.addProperty("id", id);
		message.addProperty("messageId", id);
		message.addProperty("senderUid", user.get("id").getAsString());
		message.addProperty("orgId", orgId);
		message.addProperty("createTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
		message.addProperty("finalRequest", "1".equals(call.param("finalRequest")));
		message.add("messageParts", new JsonArray());
		if (call.param("messageText") != null)
			message.getAsJsonArray("messageParts").add(part("text", call.param("messageText"), null));
		message.add("readBy", new JsonArray());
		message.add("deletedFor", new JsonArray());
		server.list("messages").add(message);
		return message;
	}

	/** @return The caller's own message that still takes parts. */
	private static JsonObject openMessage(ApiServer server, ApiServer.Call call) throws ApiServer.ApiError
	{
		JsonObject user = call.requireUser();
		JsonObject message = server.find("messages", call.required("messageId"));
		if (message == null || !message.get("senderUid").getAsString().equals(user.get("id").getAsString()))
			throw new ApiServer.ApiError(404, "Message not found");
		if (message.get("finalRequest").getAsBoolean())
			throw new ApiServer.ApiError(409, "Message already completed");
		return message;
	}

	private static void finish(JsonObject message, ApiServer.Call call, JsonObject reply) throws ApiServer.ApiError
	{
		if ("1".equals(call.param("finalRequest")))
			message.addProperty("finalRequest", true);
		reply(message, call.requireUser(), reply);
	}

	/** @return The message if the user may see it and has not deleted it. */
	private static JsonObject visibleMessage(ApiServer server, JsonObject user, String id) throws ApiServer.ApiError
	{
		JsonObject message = server.find("messages", id);
		JsonPrimitive userId = new JsonPrimitive(user.get("id").getAsString());
		boolean visible = false;
		if (message != null && !message.getAsJsonArray("deletedFor").contains(userId))
		{
			if (message.get("senderUid").equals(userId) || userId.equals(message.get("receiverUid")))
				visible = true;
			else if (message.has("receiverGid"))
			{
				JsonObject group = server.find("groups", message.get("receiverGid").getAsString());
				String type = group != null && group.has("type") ? group.get("type").getAsString() : "";
				visible = group != null && (isMember(group, user)
						|| ("alert".equals(type) || "public".equals(type)) && user.getAsJsonArray("orgIds").contains(group.get("orgId")));
			}
		}
		if (!visible)
			throw new ApiServer.ApiError(404, "Message not found");
		return message;
	}

	private static boolean isMember(JsonObject group, JsonObject user)
	{
		JsonPrimitive userId = new JsonPrimitive(user.get("id").getAsString());
		return group.getAsJsonArray("userIds").contains(userId) || group.getAsJsonArray("adminIds").contains(userId);
	}

	private static JsonObject part(String type, String text, JsonObject fileInfo)
	{
		JsonObject part = new JsonObject();
		part.addProperty("messageType", type);
		if (text != null)
			part.addProperty("messageText", text);
		if (fileInfo != null)
			part.add("fileInfo", fileInfo);
		return part;
	}

	/** Adds the message as the app reads it, with the caller's read status. */
	private static void reply(JsonObject message, JsonObject user, JsonObject reply)
	{
		for (Map.Entry<String, JsonElement> field : message.entrySet())
			if (!field.getKey().equals("id") && !field.getKey().equals("readBy") && !field.getKey().equals("deletedFor"))
				reply.add(field.getKey(), field.getValue());
		reply.addProperty("readStatus", String.valueOf(message.getAsJsonArray("readBy").contains(new JsonPrimitive(user.get("id").getAsString()))));
	}
}
