package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.robospice.model.OrganizationListApiResponse;
import com.valrenex.tokknox.users.utils.OrgHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * Obtains all possible organizations and their profiles which is normally
 * shown as a list to the user to pick one.
 */
public class GetUserOrgsRequest extends TokKnoxApiRequest<OrganizationList>
{
	private static final String TAG = "GetUserOrgsReq";
	private static final String API_NAME = "queryUserOrgs";
	private Context context;

	public GetUserOrgsRequest(@NonNull Context context)
	{
		super(OrganizationList.class);
		// The application context is kept so a request outliving an activity does not hold that
		// activity; context must not be null.
		this.context = context.getApplicationContext();		// Context of application should suffice
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		builder.url(serverBaseUrl + API_NAME).post(RequestBody.create(null, new byte[0]));	// OkHttp refuses a POST without a body
	}

	@Override
	public OrganizationList loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		OrganizationList orgs;
		// The result must report success before orgs is used; a failure becomes a
		// TokKnoxApiException carrying the server's code.
		OrganizationListApiResponse result = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to get user's organizations! Error code: %d, error message: %s", result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		// Success
		if (result.orgs != null)
		{
			// Check if there is any organization that has last modified time
			// and has been updated since last retrieval and clear any cached logo for the updated
			// organization if found
			if (result.orgs.size() > 0)
			{
				OrgHistory orgHistory = OrgHistory.getInstance(context);
				LinkedList<String> updateOrgIDs = null;
				LinkedList<DateTime> updateOrgLastMods = null;
				for (Organization org : result.orgs)
				{
					DateTime lastModified = org.getLastModified();
					String orgID = org.getId();
					// Unlike the user and group requests, there is no null check here, so
					// hasUpdated receives whatever getLastModified returns.
					if (orgHistory.hasUpdated(orgID, lastModified))
					{
						// The cached logo is dropped as soon as the organization has a newer
						// modified time, so the next display fetches a fresh image.
						ThumbnailUtils.removeOrgIconCache(context, orgID);
						TokKnoxLog.i(TAG, "Organization with ID %s has new last modified time set to %s. Removed its cached logo.", orgID, lastModified);

						if (updateOrgIDs == null)
						{
							updateOrgIDs = new LinkedList<>();
							updateOrgLastMods = new LinkedList<>();
						}
						updateOrgIDs.add(orgID);
						updateOrgLastMods.add(lastModified);
					}
				}
				// Check whether we found any updated organization to avoid unnecessary call to underlying store
				if (updateOrgIDs != null)
					orgHistory.update(updateOrgIDs, updateOrgLastMods);
			}
			orgs = result.orgs;
		}
		else
		{
			// 'orgs' field missing from the response
			TokKnoxLog.w(TAG, "orgs field is missing from the response!");
			// A reply without orgs is treated as an empty result, not an error.
			orgs = new OrganizationList(0);
		}
		return orgs;
	}
}
