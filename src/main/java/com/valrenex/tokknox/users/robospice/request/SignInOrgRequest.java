/*
 * Posts an organization id to the signInOrg API and returns a new Session that repeats the user,
 * role and authentication fields of the current session and adds the returned organization's id,
 * name, groups and last modified time. The current session is only read here, not changed. An
 * unsuccessful reply throws TokKnoxApiException before any session is built.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Signs the current user into one of his organizations and returns the session with it.
 */
public class SignInOrgRequest extends TokKnoxApiRequest<Session>
{
	private static final String TAG = "SignInOrgRequest";
	private static final String API_NAME = "signInOrg";

	private String orgId;

	public SignInOrgRequest(String orgId)
	{
		super(Session.class);
		this.orgId = orgId;
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		builder.url(serverBaseUrl + API_NAME).post(new FormEncodingBuilder().add("orgId", orgId).build());
	}

	@Override
	public Session loadDataFromNetwork() throws Exception
	{
		Response response = executeRequest();

		SignInOrgApiResponse result = getGson().fromJson(response.body().charStream(), SignInOrgApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to sign into organization %s! Error code: %d, error message: %s", orgId, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		// A new session, so the current one stays as it is until the caller sets this one
		Session newSession = new Session(session.getUserId(), session.getUsername(), session.getDisplayName(), session.getAuthenticationParameters());
		// Role and the password change flag come from the login session, since the signInOrg reply
		// carries only the organization.
		newSession.setRole(session.getRole());
		newSession.setRequiredToChangePassword(session.isRequiredToChangePassword());
		// The API gives no category of organization
		newSession.setOrgInformation(result.org.getId(), result.org.getName(), result.org.getData(), 0, result.org.getLastModified());
		TokKnoxLog.i(TAG, "Signed into organization %s.", orgId);
		return newSession;
	}

	private static class SignInOrgApiResponse extends ApiResponse
	{
		/**
		 * Its getData() gives the group ids the new session keeps, and getLastModified() the
		 * parsed time passed along with them.
		 */
		Organization org;
	}
}
