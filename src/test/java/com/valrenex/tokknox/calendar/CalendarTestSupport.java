package com.valrenex.tokknox.calendar;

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

import org.robolectric.RuntimeEnvironment;

/**
 * Signing in and running a request through a SpiceManager, for the calendar tests.
 */
public final class CalendarTestSupport
{
	private CalendarTestSupport()
	{
	}

	/** Logs in through LoginRequest; the session becomes current. */
	public static void logIn(String username, String password) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		SpiceManager mgr = new SpiceManager(UserApiService.class);
		mgr.start(app);
		try
		{
			Object session = run(mgr, new LoginRequest(((TokKnoxApplication) app).getDeviceTokenStore(), username, password));
			Session.setCurrent(app, (Session) session);
		}
		finally
		{
			mgr.shouldStop();
		}
	}

	/** @return The request's result, or the SpiceException it failed with. */
	public static <T> Object run(SpiceManager mgr, SpiceRequest<T> request) throws Exception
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
		return outcome[0];
	}
}
