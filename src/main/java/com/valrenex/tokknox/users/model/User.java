package com.valrenex.tokknox.users.model;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Data model class for user.
 */
public class User
{
	private String userId;

	private String firstName;

	private String lastName;

	private String displayName;

	private String lastModified;

	// Keeps the value of the lastModified field in the form of a DateTime instance for all subsequent calls of getLastModified
	transient private DateTime lastModifiedTime;

	/**
	 * Returns the ID of this user.
	 */
	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * Returns the last modified time of this user, or null when the server did not tell it.
	 */
	public DateTime getLastModified()
	{
		if (lastModifiedTime == null && StringUtils.isNotBlank(lastModified))
			lastModifiedTime = DateTime.parse(lastModified);
		return lastModifiedTime;
	}
}
