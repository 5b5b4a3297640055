package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.OrganizationList;

/**
 * Reply of the API listing the user's organizations.
 */
public class OrganizationListApiResponse extends ApiResponse
{
	public OrganizationList orgs;
}
