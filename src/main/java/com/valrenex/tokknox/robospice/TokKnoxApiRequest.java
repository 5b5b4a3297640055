package com.valrenex.tokknox.robospice;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;

/**
 * A call to the TokKnox API. The service that runs it hands it the server's base URL, the user
 * agent, its HTTP client and the current session before it starts.
 */
public abstract class TokKnoxApiRequest<T> extends SpiceRequest<T>
{
	protected String serverBaseUrl;
	protected Session session;
	protected String userAgent;
	private OkHttpClient okHttpClient;
	private Gson gson;

	protected TokKnoxApiRequest(Class<T> resultType)
	{
		super(resultType);
	}

	void configure(String serverBaseUrl, String userAgent, OkHttpClient okHttpClient)
	{
		this.serverBaseUrl = serverBaseUrl;
		this.userAgent = userAgent;
		this.okHttpClient = okHttpClient;
		this.session = Session.getCurrent();
	}

	/**
	 * Sets the URL, method and body of the request that {@link #executeRequest()} sends.
	 */
	protected void buildRequest(Request.Builder builder)
	{
	}

	/**
	 * Sends the request that {@link #buildRequest} describes, with the session's cookie and the user
	 * agent.
	 * @return The response, whose HTTP status is a success.
	 */
	protected Response executeRequest() throws Exception
	{
		Request.Builder builder = new Request.Builder();
		buildRequest(builder);
		if (session != null && session.getAuthenticationParameters() != null)
			builder.header("Cookie", session.getAuthenticationParameters());
		if (StringUtils.isNotBlank(userAgent))
			builder.header("User-Agent", userAgent);

		Request request = builder.build();
		Response response = getOkHttpClient().newCall(request).execute();
		if (!response.isSuccessful())
		{
			response.body().close();
			throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
		}
		return response;
	}

	protected Gson getGson()
	{
		if (gson == null)
			gson = Converters.registerAll(new GsonBuilder()).create();
		return gson;
	}

	public OkHttpClient getOkHttpClient()
	{
		if (okHttpClient == null)
			okHttpClient = new OkHttpClient();
		return okHttpClient;
	}
}
