package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.UsersList;

/**
 * Reply of the API listing users.
 */
public class UsersListResponse extends ApiResponse
{
	public UsersList users;
}
