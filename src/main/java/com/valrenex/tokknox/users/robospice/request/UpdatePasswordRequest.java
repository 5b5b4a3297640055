/*
 * Sends a new password to the server's updatePassword endpoint as a form POST and turns a reply
 * that reports failure into an exception. buildRequest sets the URL and body. loadDataFromNetwork
 * runs the request through executeRequest and reads the JSON reply into ApiResponse with Gson,
 * then either returns it or throws.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Changes the signed-in user's password.
 */
public class UpdatePasswordRequest extends TokKnoxApiRequest<ApiResponse>
{
	private static final String TAG = "UpdatePasswordRequest";
	private static final String API_NAME = "updatePassword";

	private String newPassword;

	public UpdatePasswordRequest(String newPassword)
	{
		super(ApiResponse.class);
		this.newPassword = newPassword;
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		// The URL is the base URL with the API name appended directly, and the body has the single
		// form field newPassword.
		builder.url(serverBaseUrl + API_NAME).post(new FormEncodingBuilder().add("newPassword", newPassword).build());
	}

	@Override
	public ApiResponse loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
		// A reply whose success flag is false becomes a TokKnoxApiException carrying the server's
		// error code and message, so callers never receive a failed result as a return value.
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to update password of user %s! Error code: %d, error message: %s", session.getUsername(), result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		TokKnoxLog.i(TAG, "Password of user %s updated.", session.getUsername());
		return result;
	}
}
