package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.model.UsersListResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * Obtains a list of users in the organization.
 */
public class GetOrgUsersRequest extends TokKnoxApiRequest<UsersList>
{
	private static final String TAG = "GetOrgUsersReq";
	private static final String API_NAME = "queryOrgUsers";
	private Context context;

	public GetOrgUsersRequest(@NonNull Context context)
	{
		super(UsersList.class);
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
	public UsersList loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		UsersList users;
		// The result must report success before users is used; a failure becomes a
		// TokKnoxApiException carrying the server's code.
		UsersListResponse result = getGson().fromJson(response.body().charStream(), UsersListResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to query org users! Error code: %d, error message: %s", result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		// Success
		if (result.users != null)
		{
			// Check if there is any user that has last modified time
			// and has been updated since last retrieval and clear any cached avatar for the updated
			// user if found
			if (result.users.size() > 0)
			{
				UserHistory userHistory = UserHistory.getInstance(context);
				LinkedList<String> updateUserIDs = null;
				LinkedList<DateTime> updateUserLastMods = null;
				for (User user : result.users)
				{
					DateTime lastModified = user.getLastModified();
					String userID = user.getUserId();
					// Users without a modified time are skipped, so their cached avatars stay and
					// their history is not updated.
					if (lastModified != null && userHistory.hasUpdated(userID, lastModified))
					{
						// The cached avatar is dropped as soon as the user has a newer modified
						// time, so the next display fetches a fresh image.
						ThumbnailUtils.removeUserAvatarCache(context, userID);
						TokKnoxLog.i(TAG, "User with ID %s has new last modified time set to %s. Removed his cached avatar.", userID, lastModified);

						if (updateUserIDs == null)
						{
							updateUserIDs = new LinkedList<>();
							updateUserLastMods = new LinkedList<>();
						}
						updateUserIDs.add(userID);
						updateUserLastMods.add(lastModified);
					}
				}
				// Check whether we found any updated user to avoid unnecessary call to underlying store
				if (updateUserIDs != null)
					userHistory.update(updateUserIDs, updateUserLastMods);
			}

			users = result.users;
		}
		else
		{
			// 'users' missing from reply
			TokKnoxLog.w(TAG, "Missing 'users' attribute in query org users response!");
			// A reply without users is treated as an empty result, not an error.
			users = new UsersList(0); // Return empty list
		}

		return users;
	}
}
