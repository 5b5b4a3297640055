package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class LogOutRequest extends TokKnoxApiRequest<ApiResponse>
{
	private static final String TAG = "LogOutRequest";
	private static final String LOG_OUT_API_NAME = "logout";
	private static final String UNREG_DEVICE_API_NAME = "removePhoneId"; // API name to unregister a device

	private DeviceTokenStore deviceTokenStore;

	public LogOutRequest(DeviceTokenStore deviceTokenStore)
	{
		super(ApiResponse.class);
		if (deviceTokenStore == null)
			throw new IllegalArgumentException("Must supply the device token store");
		this.deviceTokenStore = deviceTokenStore;
	}

	@Override
	public ApiResponse loadDataFromNetwork() throws Exception
	{
		// First, try to remove device from tok knox server. This step is optional
		// but if fail, will cause device to continue to receive push notification
		// even after log-out
		String gcmId = null;
		try
		{
			// Failing to read the token is only logged, so logout still goes ahead without
			// unregistering the device.
			gcmId = deviceTokenStore.getToken();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			TokKnoxLog.w(TAG, "Failed to obtain device token. Device may continue to receive push notification after sign-out.");
		}

		if (gcmId != null)
		{
			RequestBody unregDeviceBody = new FormEncodingBuilder()
					.add("deviceType", "android")
					.add("deviceId", gcmId)
					.build();

			Request request = decorateRequest(new Request.Builder()
					.url(serverBaseUrl + UNREG_DEVICE_API_NAME)
					.post(unregDeviceBody)
			)
					.build();

			// Like an API-level failure, an HTTP or network error of the unregister call is only
			// logged, and logout still goes ahead.
			Response response = null;
			try
			{
				response = getOkHttpClient().newCall(request).execute();

				// Process response
				if (!response.isSuccessful()) // This catches HTTP errors like "HTTP 503 Service Unavailable"
					throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));

				ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
				if (result.isSucceeded())
					TokKnoxLog.i(TAG, "Device unregistered with server.");
				else
				{
					// Error but we just log it out, so log the warning and proceed
					TokKnoxLog.w(TAG, "Failed to unregister device with server. May continue to receive push notification after log-out!");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				TokKnoxLog.w(TAG, "Failed to unregister device with server. May continue to receive push notification after log-out!");
			}
			finally
			{
				if (response != null)
					response.body().close();
			}
		}

		// Then proceed with log out
		Request.Builder requestBuilder = new Request.Builder()
				.url(serverBaseUrl + LOG_OUT_API_NAME)
				.post(RequestBody.create(null, new byte[0]));	// OkHttp refuses a POST without a body
		// The logout call carries the same session cookie and user agent as the unregister call.
		requestBuilder = decorateRequest(requestBuilder);

		Request request = requestBuilder.build();
		Response response = getOkHttpClient().newCall(request).execute();

		// Process response
		if (!response.isSuccessful()) // This catches HTTP errors like "HTTP 503 Service Unavailable"
		{
			response.body().close();
			throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
		}

		// Success
		ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
		// Success is needed for logout to return; an API failure becomes a TokKnoxApiException
		// carrying the server's error code.
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to log out user %s! Error code: %d, error message: %s", session.getUsername(), result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(LOG_OUT_API_NAME, result.errorCode, result.errorMessage);
		}

		TokKnoxLog.i(TAG, "User %s logged out successfully.", session.getUsername());

		return result;
	}

	private Request.Builder decorateRequest(Request.Builder requestBuilder)
	{
		// Add cookie header for already logged in user if session exists
		String cookiesStr = session.getAuthenticationParameters();
		if (cookiesStr != null)
			requestBuilder.addHeader("Cookie", cookiesStr);
		else
		{
			TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
		}

		// Add user agent header if available
		if (StringUtils.isNotBlank(userAgent))
			requestBuilder.header("User-Agent", userAgent);

		return requestBuilder;
	}
}
