/*
 * Posts an e-mail address to the reqPwdResetCode API and returns the server's plain reply when it
 * reports success, throwing TokKnoxApiException with the server's code and message otherwise.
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
 * Asks the server to send a password reset code to a user's e-mail.
 */
public class ReqPwdResetCodeRequest extends TokKnoxApiRequest<ApiResponse>
{
	private static final String TAG = "ReqPwdResetCodeRequest";
	private static final String API_NAME = "reqPwdResetCode";

	private String email;

	public ReqPwdResetCodeRequest(String email)
	{
		super(ApiResponse.class);
		this.email = email;
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		builder.url(serverBaseUrl + API_NAME).post(new FormEncodingBuilder().add("email", email).build());
	}

	@Override
	public ApiResponse loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		// The reply carries nothing beyond the success flag and error fields, so the parsed
		// ApiResponse itself is the result.
		ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to request a password reset code for %s! Error code: %d, error message: %s", email, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		TokKnoxLog.i(TAG, "Password reset code requested for %s.", email);
		return result;
	}
}
