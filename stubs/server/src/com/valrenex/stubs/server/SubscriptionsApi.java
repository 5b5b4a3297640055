package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The server stand-in's subscriptions endpoints: which events (orgs) and groups a device gets push
 * notifications of, kept per device id in "subscriptions". Each call names one id; an unknown id is
 * refused for that call alone.
 */
class SubscriptionsApi
{
	static void register(final ApiServer server)
	{
		server.on("subscribeOrg", (call, reply) -> change(server, call, "orgIds", "orgs", call.required("orgId"), true));
		server.on("unsubscribeOrg", (call, reply) -> change(server, call, "orgIds", "orgs", call.required("orgId"), false));
		server.on("subscribeGroup", (call, reply) -> change(server, call, "groupIds", "groups", call.required("groupId"), true));
		server.on("unsubscribeGroup", (call, reply) -> change(server, call, "groupIds", "groups", call.required("groupId"), false));
		server.on("querySubscribedOrgs", (call, reply) -> reply.add("subscribedOrgs", device(server, call, false).getAsJsonArray("orgIds")));
		server.on("querySubscribedGroups", (call, reply) -> reply.add("subscribedGroups", device(server, call, false).getAsJsonArray("groupIds")));
	}

	private static void change(ApiServer server, ApiServer.Call call, String field, String kind, String id, boolean subscribe) throws ApiServer.ApiError
	{
		call.requireUser();
		server.require(kind, id);
		JsonObject device = device(server, call, true);
		JsonArray ids = device.getAsJsonArray(field);
		JsonPrimitive value = new JsonPrimitive(id);
		if (subscribe && !ids.contains(value))
			ids.add(value);
		else if (!subscribe)
			ids.remove(value);
	}

	/** @return The subscriptions of the call's device; a new empty record when it has none, kept if a change is made. */
	private static JsonObject device(ApiServer server, ApiServer.Call call, boolean keep) throws ApiServer.ApiError
	{
		call.requireUser();
		String deviceId = call.required("deviceId");
		for (JsonElement e : server.list("subscriptions"))
			if (e.getAsJsonObject().get("deviceId").getAsString().equals(deviceId))
				return e.getAsJsonObject();
		JsonObject device = new JsonObject();
		device.addProperty("deviceId", deviceId);
		device.addProperty("appId", call.param("appId"));
		device.add("orgIds", new JsonArray());
		device.add("groupIds", new JsonArray());
		if (keep)
			server.list("subscriptions").add(device);
		return device;
	}
}
