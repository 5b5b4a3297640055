/*
 * Names ArrayList of User as its own class, with no added behaviour.
 */
package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

/**
 * A list of users.
 */
public class UsersList extends ArrayList<User>
{
	public UsersList()
	{
	}

	public UsersList(int capacity)
	{
		super(capacity);
	}
}
