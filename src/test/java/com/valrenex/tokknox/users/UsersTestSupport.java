package com.valrenex.tokknox.users;

import android.app.Application;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;

import org.robolectric.RuntimeEnvironment;

/**
 * Signing in to an organization and running a request, as the users and subscriptions tests need.
 */
public final class UsersTestSupport
{
	private UsersTestSupport()
	{
	}

	/** Logs in and signs into the organization through the app's requests; the session becomes current. */
	public static void signIn(String username, String password, String orgId) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		SpiceManager mgr = new SpiceManager(UserApiService.class);
		mgr.start(app);
		try
		{
			Session.setCurrent(app, run(mgr, new LoginRequest(((TokKnoxApplication) app).getDeviceTokenStore(), username, password)));
			Session.setCurrent(app, run(mgr, new SignInOrgRequest(orgId)));
		}
		finally
		{
			mgr.shouldStop();
		}
	}

	/** @return The request's result; fails on its failure. */
	public static <T> T run(SpiceManager mgr, SpiceRequest<T> request) throws Exception
	{
		final Object[] outcome = new Object[1];
		mgr.execute(request, new RequestListener<T>()
		{
			@Override
			public void onRequestFailure(SpiceException e)
			{
				outcome[0] = e;
			}

			@Override
			public void onRequestSuccess(T result)
			{
				outcome[0] = result;
			}
		});
		TestSupport.waitUntil(() -> outcome[0] != null);
		if (outcome[0] instanceof SpiceException)
			throw (SpiceException) outcome[0];
		@SuppressWarnings("unchecked")
		T result = (T) outcome[0];
		return result;
	}
}
