/*
 * Names ArrayList of Group as its own class, adding no behaviour of its own.
 */
package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

/**
 * A list of groups.
 */
public class GroupsList extends ArrayList<Group>
{
	public GroupsList()
	{
	}

	public GroupsList(int capacity)
	{
		super(capacity);
	}
}
