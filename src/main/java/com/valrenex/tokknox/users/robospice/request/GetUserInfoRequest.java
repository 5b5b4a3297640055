/*
 * Posts a user id to the queryUserInfo API and returns the User parsed from the reply's user
 * field. A reply without success or without a user becomes a TokKnoxApiException carrying the
 * server's code and message, which SpiceUsersSource reports as onUserNotFound.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Obtains the profile of one user.
 */
public class GetUserInfoRequest extends TokKnoxApiRequest<User>
{
	private static final String TAG = "GetUserInfoReq";
	private static final String API_NAME = "queryUserInfo";
	private String userId;

	public GetUserInfoRequest(@NonNull String userId)
	{
		super(User.class);
		this.userId = userId;
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		builder.url(serverBaseUrl + API_NAME)
				.post(new FormEncodingBuilder().add("userId", userId).build());
	}

	@Override
	public User loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		UserInfoResponse result = getGson().fromJson(response.body().charStream(), UserInfoResponse.class);
		// A success flag alone is not enough: a reply lacking the user field is treated as an
		// error too, so this method never returns a null User.
		if (!result.isSucceeded() || result.user == null)
		{
			TokKnoxLog.e(TAG, "Failed to query user %s! Error code: %d, error message: %s", userId, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}
		return result.user;
	}

	private static class UserInfoResponse extends ApiResponse
	{
		User user;
	}
}
