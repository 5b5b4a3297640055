package com.valrenex.tokknox.users.model;

import com.valrenex.tokknox.utils.DateUtils;

import org.joda.time.DateTime;

import java.util.List;

/**
 * An organization, which the app shows as an event. Times are kept as the server's strings so that
 * a plain Gson round-trips it, and parsed by the getters.
 */
public class Organization
{
	private String id;
	private String name;
	private String lastModified;
	private Extras extras;
	private Data data;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return The last modified time, the Unix epoch when the server gave none.
	 */
	public DateTime getLastModified()
	{
		return DateUtils.parse(lastModified);
	}

	public Extras getExtras()
	{
		return extras;
	}

	/**
	 * @return The organization's groups, which the session keeps once signed into it.
	 */
	public Data getData()
	{
		return data;
	}

	/**
	 * What the app shows of the organization: its event, time zone and dashboard.
	 */
	public static class Extras
	{
		public Event event;
		public String timeZone;
		public Dashboard dashboard;
	}

	public static class Event
	{
		public String name;
		public String categoryName;
		public List<LocalizedText> localizedNames;
		public List<LocalizedText> guestMessage;
		private String startTime;
		private String endTime;

		public DateTime getStartTime()
		{
			return DateUtils.parse(startTime);
		}

		public DateTime getEndTime()
		{
			return DateUtils.parse(endTime);
		}
	}

	/**
	 * The groups of the organization that the session keeps.
	 */
	public static class Data
	{
		public String alertGroupId;
		public String videoGroupId;
		public String documentGroupId;
		public String teamGroupId;
	}

	public static class Dashboard
	{
		private List<Module> modules;

		public List<Module> getModules()
		{
			return modules;
		}
	}
}
