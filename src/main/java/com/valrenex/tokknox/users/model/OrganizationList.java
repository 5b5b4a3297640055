/*
 * Names ArrayList of Organization as its own class, the type OrgInfoSourceService's cache
 * persists.
 */
package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

/**
 * A list of organizations.
 */
public class OrganizationList extends ArrayList<Organization>
{
	public OrganizationList()
	{
	}

	public OrganizationList(int capacity)
	{
		super(capacity);
	}
}
