package com.valrenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The server stand-in's calendar endpoints: the signed-in user's calendars ("calendars", each with
 * its "userId"), their events ("calendarEvents", each with its "calendarId"), all or by ids, and
 * creating an event in one of the user's calendars.
 */
class CalendarApi
{
	static void register(final ApiServer server)
	{
		server.on("getCalendars", (call, reply) -> {
			JsonArray calendars = new JsonArray();
			for (JsonObject calendar : calendarsOf(server, call.requireUser()))
			{
				JsonObject c = new JsonObject();
				c.add("id", calendar.get("id"));
				c.add("name", calendar.get("name"));
				c.add("color", calendar.get("color"));
				calendars.add(c);
			}
			reply.add("calendars", calendars);
		});

		server.on("getEvents", (call, reply) -> {
			Set<String> calendarIds = calendarIdsOf(server, call.requireUser());
			reply.add("events", eventsIn(server, calendarIds, null));
		});

		server.on("getEventsById", (call, reply) -> {
			Set<String> calendarIds = calendarIdsOf(server, call.requireUser());
			String calendarId = call.param("calendarId");
			if (calendarId != null)
			{
				if (!calendarIds.contains(calendarId))
					throw new ApiServer.ApiError(404, "Unknown calendar " + calendarId);
				calendarIds.retainAll(Collections.singleton(calendarId));
			}
			Set<String> eventIds = new HashSet<>();
			try
			{
				for (JsonElement id : new JsonParser().parse(call.required("eventIds")).getAsJsonArray())
					eventIds.add(id.getAsString());
			}
			catch (JsonParseException | IllegalStateException e)
			{
				throw new ApiServer.ApiError(400, "eventIds must be a JSON array of ids");
			}
			reply.add("events", eventsIn(server, calendarIds, eventIds));
		});

		server.on("createEvent", (call, reply) -> {
			String calendarId = call.required("calendarId");
			if (!calendarIdsOf(server, call.requireUser()).contains(calendarId))
				throw new ApiServer.ApiError(404, "Unknown calendar " + calendarId);
			String title = call.required("title").trim();
			if (title.isEmpty())
				throw new ApiServer.ApiError(400, "Missing parameter title");
			String start = call.required("startTime");
			String end = call.required("endTime");
			if (!parseTime(end).isAfter(parseTime(start)))
				throw new ApiServer.ApiError(400, "The end must be after the start");

			JsonObject event = new JsonObject();
			event.addProperty("id", "ev-" + UUID.randomUUID());
			event.addProperty("calendarId", calendarId);
			event.addProperty("title", title);
			event.addProperty("startTime", start);
			event.addProperty("endTime", end);
			if (call.param("color") != null)
			{
				try
				{
					event.addProperty("color", Integer.parseInt(call.param("color")));
				}
				catch (NumberFormatException e)
				{
					throw new ApiServer.ApiError(400, "color must be an integer");
				}
			}
			for (String name : new String[] {"rrule", "location", "subLocation"})
				if (call.param(name) != null && !call.param(name).isEmpty())
					event.addProperty(name, call.param(name));
			server.list("calendarEvents").add(event);
			reply.add("event", event);
		});
	}

	private static Iterable<JsonObject> calendarsOf(ApiServer server, JsonObject user)
	{
		List<JsonObject> calendars = new ArrayList<>();
		for (JsonElement e : server.list("calendars"))
			if (e.getAsJsonObject().get("userId").getAsString().equals(user.get("id").getAsString()))
				calendars.add(e.getAsJsonObject());
		return calendars;
	}

	private static Set<String> calendarIdsOf(ApiServer server, JsonObject user)
	{
		Set<String> ids = new HashSet<>();
		for (JsonObject calendar : calendarsOf(server, user))
			ids.add(calendar.get("id").getAsString());
		return ids;
	}

	/** @return The events of those calendars, only those of the ids when ids are given. */
	private static JsonArray eventsIn(ApiServer server, Set<String> calendarIds, Set<String> eventIds)
	{
		JsonArray events = new JsonArray();
		for (JsonElement e : server.list("calendarEvents"))
		{
			JsonObject event = e.getAsJsonObject();
			if (calendarIds.contains(event.get("calendarId").getAsString())
					&& (eventIds == null || eventIds.contains(event.get("id").getAsString())))
				events.add(event);
		}
		return events;
	}

	private static OffsetDateTime parseTime(String value) throws ApiServer.ApiError
	{
		try
		{
			return OffsetDateTime.parse(value);
		}
		catch (DateTimeParseException e)
		{
			throw new ApiServer.ApiError(400, "Not an ISO 8601 time: " + value);
		}
	}
}
