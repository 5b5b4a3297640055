/*
 * Posts the credentials, app id and device token to the login API and, on success, builds a
 * Session from the reply's user fields and the cookies the server sets. The request runs without
 * any earlier session, and an unsuccessful reply surfaces as TokKnoxApiException with the server's
 * code and message. The returned session is not made current here; that is left to the caller.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

/**
 * Signs a user in, registering this device for push notifications, and returns the new session.
 */
public class LoginRequest extends TokKnoxApiRequest<Session>
{
	private static final String TAG = "LoginRequest";
	private static final String API_NAME = "login";

	private DeviceTokenStore deviceTokenStore;
	private String username;
	private String password;

	public LoginRequest(DeviceTokenStore deviceTokenStore, String username, String password)
	{
		super(Session.class);
		this.deviceTokenStore = deviceTokenStore;
		this.username = username;
		this.password = password;
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		FormEncodingBuilder form = new FormEncodingBuilder()
				.add("username", username)
				.add("password", password)
				.add("appId", deviceTokenStore.getAppId())
				.add("deviceType", "android");
		// A missing device token does not stop the login: the form simply goes without deviceId,
		// and the user is signed in without push notifications.
		try
		{
			form.add("deviceId", deviceTokenStore.getToken());
		}
		catch (Exception e)
		{
			TokKnoxLog.w(TAG, "Failed to obtain device token. Device will not receive push notification. Exception: %s", e);
		}
		builder.url(serverBaseUrl + API_NAME).post(form.build());
	}

	@Override
	public Session loadDataFromNetwork() throws Exception
	{
		// A login starts a new session, so no earlier session's cookie goes with it.
		session = null;
		Response response = executeRequest();

		LoginApiResponse result = getGson().fromJson(response.body().charStream(), LoginApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to log in user %s! Error code: %d, error message: %s", username, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		// Keeps only the name=value part of each Set-Cookie header and joins them as one Cookie
		// value; e.g. "a=1; Path=/" and "b=2; HttpOnly" give "a=1; b=2".
		StringBuilder cookies = new StringBuilder();
		List<String> setCookies = response.headers("Set-Cookie");
		for (String setCookie : setCookies)
		{
			if (cookies.length() > 0)
				cookies.append("; ");
			cookies.append(setCookie.split(";", 2)[0]);
		}

		// These joined cookies become the new session's authentication parameters, the same value
		// SignInOrgRequest copies into the organization session.
		Session newSession = new Session(result.userId, username, result.displayName, cookies.toString());
		newSession.setRole(result.role);
		newSession.setRequiredToChangePassword(result.requiredToChangePassword);
		TokKnoxLog.i(TAG, "User %s logged in.", username);
		return newSession;
	}

	/**
	 * Reply fields filled by Gson by name; requiredToChangePassword reads as false when the reply
	 * omits it.
	 */
	private static class LoginApiResponse extends ApiResponse
	{
		String userId;
		String displayName;
		String role;
		boolean requiredToChangePassword;
	}
}
