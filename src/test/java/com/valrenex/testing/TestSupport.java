package com.valrenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

/**
 * What the tests need beside the app: the API server stand-in on the port the app's setting names,
 * RoboSpice's services bound as the device would bind them, and waiting for background work.
 */
public final class TestSupport
{
	private TestSupport()
	{
	}

	/** Starts a new server stand-in, seeded afresh, where the app's setting points. */
	public static ApiServer startServer() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		int port = URI.create(app.getString(R.string.appconfig_server_base_url)).getPort();
		return new ApiServer(new File("stubs/server/data"), port).start();
	}

	/** Creates each RoboSpice service of the manifest and hands its binder to bindService. */
	public static void bindServices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ServiceInfo[] services = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		if (services == null)
			return;
		for (ServiceInfo info : services)
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
			if (!SpiceService.class.isAssignableFrom(cls))
				continue;
			ComponentName name = new ComponentName(app, cls);
			Intent intent = new Intent().setComponent(name);
			Service service = Robolectric.buildService(cls, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
	}

	/**
	 * Logs in and, given an organization, signs into it, through the app's requests; the session
	 * becomes current.
	 */
	public static void signIn(String username, String password, String orgId) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		SpiceManager mgr = new SpiceManager(UserApiService.class);
		mgr.start(app);
		try
		{
			Session.setCurrent(app, run(mgr, new LoginRequest(((TokKnoxApplication) app).getDeviceTokenStore(), username, password)));
			if (orgId != null)
				Session.setCurrent(app, run(mgr, new SignInOrgRequest(orgId)));
		}
		finally
		{
			mgr.shouldStop();
		}
	}

	/** @return The request's result; throws the SpiceException it failed with. */
	public static <T> T run(SpiceManager mgr, SpiceRequest<T> request) throws Exception
	{
		Object outcome = outcome(mgr, request);
		if (outcome instanceof SpiceException)
			throw (SpiceException) outcome;
		@SuppressWarnings("unchecked")
		T result = (T) outcome;
		return result;
	}

	/** @return The request's result, or the SpiceException it failed with. */
	public static <T> Object outcome(SpiceManager mgr, SpiceRequest<T> request) throws Exception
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
		waitUntil(() -> outcome[0] != null);
		return outcome[0];
	}

	/**
	 * Waits until the service holds no running request under that key, as a screen that comes
	 * back later finds it: ended, with or without a result.
	 */
	public static <T> void waitUntilEnded(Class<? extends SpiceService> service, Class<T> type, String key) throws Exception
	{
		SpiceManager mgr = new SpiceManager(service);
		mgr.start(RuntimeEnvironment.getApplication());
		final boolean[] ended = new boolean[1];
		mgr.addListenerIfPending(type, key, new PendingRequestListener<T>()
		{
			@Override
			public void onRequestNotFound()
			{
				ended[0] = true;
			}

			@Override
			public void onRequestFailure(SpiceException e)
			{
				ended[0] = true;
			}

			@Override
			public void onRequestSuccess(T result)
			{
				ended[0] = true;
			}
		});
		try
		{
			waitUntil(() -> ended[0]);
		}
		finally
		{
			mgr.shouldStop();
		}
	}

	/** @return The next start of that service that the app asked for (runs the main looper first), or null. */
	public static Intent nextStartedService(Class<? extends Service> cls)
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(cls.getName()))
				return started;
		return null;
	}

	/**
	 * Runs the main looper and lets background threads work, advancing the clock, until the
	 * condition holds; fails after about ten seconds.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		throw new AssertionError("Timed out waiting");
	}
}
