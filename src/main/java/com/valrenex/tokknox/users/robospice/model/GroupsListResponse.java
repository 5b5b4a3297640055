package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.GroupsList;

/**
 * Reply of the API listing groups.
 */
public class GroupsListResponse extends ApiResponse
{
	public GroupsList groups;
}
