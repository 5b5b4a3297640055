/*
 * Tests GetEventsRequest against a stub API server through a SpiceManager bound to
 * CalendarApiService. It covers the mode with no ids, which returns the signed-in user's events,
 * and the mode that takes a set of event ids. setUp binds services, starts the server and then
 * starts the manager on the Robolectric application, and tearDown stops both, so each test gets a
 * fresh server. A failed request is inspected through the TokKnoxApiException that its
 * SpiceException wraps.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GetEventsRequestTest
{
	private ApiServer server;
	/**
	 * Created when the field is initialised, so JUnit's new instance per test gives each test its
	 * own manager.
	 */
	private SpiceManager mgr = new SpiceManager(CalendarApiService.class);

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
		// The manager is started last, once the server is running.
		mgr.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		mgr.shouldStop();
		server.stop();
	}

	@Test
	public void getsAllTheUsersEventsOrThoseOfTheIds() throws Exception
	{
		TestSupport.signIn("staff@example.com", "staff-pass", null);

		EventsList all = (EventsList) TestSupport.outcome(mgr, new GetEventsRequest());
		// The ids are compared as sets, so the order of the returned list does not matter here.
		assertEquals(new HashSet<>(Arrays.asList("ev-setup", "ev-briefing")), ids(all));
		// The id check above ignores order, but this line relies on the set-up event coming back
		// first.
		Event setUp = all.get(0);
		assertEquals("Stand set-up", setUp.title);
		// Only the hour-of-day fields are subtracted, so this holds only when both times fall on
		// the same day; for example 08:00 to 10:00 gives 10 - 8 = 2.
		assertEquals(2, setUp.endTime.getHourOfDay() - setUp.startTime.getHourOfDay());

		// Another user's event among the ids is not returned.
		EventsList byIds = (EventsList) TestSupport.outcome(mgr,
				new GetEventsRequest(new LinkedHashSet<>(Arrays.asList("ev-briefing", "ev-marathon"))));
		// The request asks for two ids, and only the one belonging to this user comes back.
		assertEquals(Collections.singleton("ev-briefing"), ids(byIds));
	}

	@Test
	public void aRefusalNamesTheEndpointOfTheMode() throws Exception
	{
		// No sign-in happens here; the session carries a session id that the server answers with
		// 401, as apiNameOfFailure asserts.
		Session.setCurrent(RuntimeEnvironment.getApplication(), new Session("u-staff", "staff@example.com", "Sam Staff", "sid=expired"));

		assertEquals("getEvents", apiNameOfFailure(new GetEventsRequest()));
		assertEquals("getEventsById", apiNameOfFailure(new GetEventsRequest(Collections.singleton("ev-setup"))));
		try
		{
			// The empty set is refused when the request is constructed, before anything is sent.
			new GetEventsRequest(Collections.<String>emptySet());
			throw new AssertionError("An empty set of ids was taken");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	/**
	 * Expects the outcome to be a SpiceException whose cause is a 401 TokKnoxApiException, and
	 * returns the endpoint name it carries; any other cause type fails the cast.
	 */
	private String apiNameOfFailure(GetEventsRequest request) throws Exception
	{
		Object outcome = TestSupport.outcome(mgr, request);
		assertTrue(outcome instanceof SpiceException);
		TokKnoxApiException cause = (TokKnoxApiException) ((SpiceException) outcome).getCause();
		assertEquals(401, cause.getErrorCode());
		return cause.getApiName();
	}

	private static Set<String> ids(EventsList events)
	{
		Set<String> ids = new HashSet<>();
		for (Event e : events)
			ids.add(e.id);
		return ids;
	}
}
