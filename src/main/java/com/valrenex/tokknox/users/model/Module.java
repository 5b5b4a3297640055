package com.valrenex.tokknox.users.model;

import java.util.Map;

/**
 * A module of an organization's dashboard, such as its alerts or a web page.
 */
public class Module
{
	private String id;
	private String name;
	private Map<String, String> params;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return The module's parameter of that key, or null.
	 */
	public String getStringParam(String key)
	{
		return params != null ? params.get(key) : null;
	}
}
