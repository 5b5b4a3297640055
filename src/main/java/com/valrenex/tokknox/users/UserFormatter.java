package com.valrenex.tokknox.users;

import com.valrenex.tokknox.users.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats users for display.
 */
public class UserFormatter
{
	/**
	 * Returns the user's display name, or else his first and last names.
	 */
	public static String formatName(User user)
	{
		if (StringUtils.isNotBlank(user.getDisplayName()))
			return user.getDisplayName();
		return StringUtils.trimToEmpty(StringUtils.defaultString(user.getFirstName()) + " " + StringUtils.defaultString(user.getLastName()));
	}
}
