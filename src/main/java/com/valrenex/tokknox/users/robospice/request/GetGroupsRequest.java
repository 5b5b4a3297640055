package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.robospice.model.GroupsListResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * Obtains a list of groups.
 */
public class GetGroupsRequest extends TokKnoxApiRequest<GroupsList>
{
	private static final String TAG = "GetGroupsReq";
	private static final String API_NAME = "listAllGroup";
	private Context context;

	public GetGroupsRequest(@NonNull Context context)
	{
		super(GroupsList.class);
		if (context == null)
			throw new IllegalArgumentException("Must supply the context instance");
		// The application context is kept so a request outliving an activity does not hold that
		// activity.
		this.context = context.getApplicationContext();		// Context of application should suffice
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		RequestBody body = RequestBody.create(null, new byte[0]);		// OkHttp 2.7 refuses a POST without a body

		builder.url(serverBaseUrl + API_NAME)
				.post(body)
				;
	}

	@Override
	public GroupsList loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		GroupsList groups;
		// The result must report success before groups is used; a failure becomes a
		// TokKnoxApiException carrying the server's code.
		GroupsListResponse result;
		try
		{
			result = getGson().fromJson(response.body().charStream(), GroupsListResponse.class);
		}
		finally
		{
			response.body().close();
		}
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to query all groups! Error code: %d, error message: %s", result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		// Success
		if (result.groups != null)
		{
			// Check if there's any group that has last modified time and has been updated
			// since last retrieval and clear any cached avatar for the updated group if found
			if (result.groups.size() > 0)
			{
				UserHistory userHistory = UserHistory.getInstance(context);
				LinkedList<String> updateGroupIDs = null;
				LinkedList<DateTime> updateGroupLastMods = null;
				for (Group group : result.groups)
				{
					// getLastModified never returns null for a Group; a blank value yields the
					// epoch, which hasUpdated is asked about like any other time.
					DateTime lastModified = group.getLastModified();
					String groupID = group.getId();
					if (lastModified != null && userHistory.hasUpdated(groupID, lastModified))
					{
						// The cached avatar is dropped as soon as the group has a newer modified
						// time, so the next display fetches a fresh image.
						ThumbnailUtils.removeGroupAvatarCache(context, groupID);
						TokKnoxLog.i(TAG, "Group with ID %s has new last modified time set to %s. Removed his cached avatar.", groupID, lastModified);

						if (updateGroupIDs == null)
						{
							updateGroupIDs = new LinkedList<>();
							updateGroupLastMods = new LinkedList<>();
						}
						updateGroupIDs.add(groupID);
						updateGroupLastMods.add(lastModified);
					}
				}
				// Check whether we found any updated group to avoid unnecessary call to underlying store
				if (updateGroupIDs != null)
					userHistory.update(updateGroupIDs, updateGroupLastMods);
			}

			groups = result.groups;
		}
		else
		{
			// 'groups' missing from reply
			TokKnoxLog.w(TAG, "Missing 'groups' attribute in %s response!", API_NAME);
			// A reply without groups is treated as an empty result, not an error.
			groups = new GroupsList(0);		// Return empty list
		}

		return groups;
	}
}
