package com.valrenex.tokknox.users.robospice.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.octo.android.robospice.SpiceManager;
import com.squareup.okhttp.OkHttpClient;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.UsersSourceService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsersAndGroupsTest
{
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown()
	{
		// Each test starts its own server in setUp, so each one is stopped here, even when the
		// test fails.
		server.stop();
	}

	@Test
	public void listsTheOrgsUsersAndGroupsDroppingAvatarsThatChanged() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.signIn("staff@example.com", "staff-pass", "org-expo");
		// Sam's profile and the team group changed on the server just now; the guest has no time
		String now = DateTime.now(DateTimeZone.UTC).toString();
		// Only u-staff and g-expo-team get a lastModified, the current UTC time as ISO-8601 text;
		// u-guest is left with none.
		server.find("users", "u-staff").addProperty("lastModified", now);
		server.find("groups", "g-expo-team").addProperty("lastModified", now);
		// A one-byte file is saved under each of the three avatar URLs, so cached() is true for
		// all of them before any request runs. The assertions then show which ones the requests
		// removed.
		for (String id : new String[] {"u-staff", "u-guest", "g-expo-team"})
			cache(app).save(avatarUrl(app, id), new ByteArrayInputStream(new byte[] {1}), null);

		SpiceManager mgr = new SpiceManager(UsersSourceService.class);
		mgr.start(app);
		Set<String> userIds = new HashSet<>();
		// Ids go into a set, so the order in which the server lists users does not matter.
		for (User user : TestSupport.run(mgr, new GetOrgUsersRequest(app)))
			userIds.add(user.getUserId());
		mgr.shouldStop();
		assertEquals(new HashSet<>(Arrays.asList("u-guest", "u-staff")), userIds);
		// Only u-staff, whose record was given a lastModified, lost its cached avatar; the guest's
		// file is still there.
		assertFalse(cached(app, "u-staff"));
		assertTrue(cached(app, "u-guest"));

		// A one-element array lets the anonymous listener, which may only capture effectively
		// final locals, hand the loaded list back to the test.
		final GroupsList[] loaded = new GroupsList[1];
		SpiceUsersSource source = new SpiceUsersSource(app);
		source.addListener(new UsersSource.SimpleUsersSourceListener()
		{
			@Override
			public void onGroupsLoaded(UsersSource source, GroupsList groups)
			{
				loaded[0] = groups;
			}
		});
		// The source is started before loadGroups. The test then waits until onGroupsLoaded has
		// stored a list, and only then stops the source.
		source.start();
		source.loadGroups(false);
		TestSupport.waitUntil(() -> loaded[0] != null);
		source.stop();
		Set<String> groupIds = new HashSet<>();
		for (Group group : loaded[0])
			groupIds.add(group.getId());
		assertEquals(new HashSet<>(Arrays.asList("g-expo-alerts", "g-expo-team", "g-expo-volunteers")), groupIds);
		// The team group had a fresh lastModified like u-staff, and its avatar is gone as well.
		assertFalse(cached(app, "g-expo-team"));
	}

	@Test
	public void logsOutWhenUnregisteringTheDeviceFails() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.signIn("staff@example.com", "staff-pass", null);
		// LogOutRequest is subclassed only to replace its HTTP client. The override clones the
		// default client and adds an interceptor that throws an IOException for any URL ending in
		// removePhoneId and passes every other request on.
		LogOutRequest logOut = new LogOutRequest(((TokKnoxApplication) app).getDeviceTokenStore())
		{
			@Override
			public OkHttpClient getOkHttpClient()
			{
				// The network fails for the unregister call only.
				OkHttpClient client = super.getOkHttpClient().clone();
				client.interceptors().add(chain -> {
					if (chain.request().urlString().endsWith("removePhoneId"))
						throw new IOException("Network is unreachable");
					return chain.proceed(chain.request());
				});
				return client;
			}
		};
		SpiceManager mgr = new SpiceManager(UserApiService.class);
		mgr.start(app);
		// isSucceeded stays true even though the unregister call failed.
		assertTrue(TestSupport.run(mgr, logOut).isSucceeded());
		mgr.shouldStop();
	}

	private static DiskCache cache(Application app)
	{
		return ThumbnailUtils.getImageLoader(app).getDiskCache();
	}

	private static String avatarUrl(Application app, String id)
	{
		// Example: for u-staff this is the configured base URL followed by
		// files/avatar_u-staff.png, the key under which the test saved the byte.
		return app.getString(R.string.appconfig_server_base_url) + "files/avatar_" + id + ".png";
	}

	private static boolean cached(Application app, String id)
	{
		File file = cache(app).get(avatarUrl(app, id));
		// A missing entry (null) and a file no longer on disk both count as not cached.
		return file != null && file.exists();
	}
}
