/*
 * Tests the ordering and the filtering that EventsAdapter gets from BaseEventsAdapter, over four
 * events that Gson parses from lenient JSON. names lists the event names in adapter order, each
 * followed by ';', so that one string comparison checks both order and content.
 */
package com.valrenex.blast.widget;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseEventsAdapterTest
{
	private static List<Organization> events()
	{
		// Gson parses leniently, which accepts the unquoted keys and single quotes; Art Show and
		// Boat Show share a start, so only their names decide their order, and Subscribed Camp
		// starts earliest.
		return new Gson().fromJson("["
				+ "{id:'old',extras:{event:{name:'Old Fair',startTime:'2029-01-01T00:00:00Z'}}},"
				+ "{id:'b',extras:{event:{name:'Boat Show',startTime:'2030-01-01T00:00:00Z'}}},"
				+ "{id:'a',extras:{event:{name:'Art Show',startTime:'2030-01-01T00:00:00Z'}}},"
				+ "{id:'sub',extras:{event:{name:'Subscribed Camp',startTime:'2028-01-01T00:00:00Z'}}}]",
				OrganizationList.class);
	}

	private static String names(BaseEventsAdapter adapter)
	{
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			names.append(((Organization) adapter.getItem(i)).getExtras().event.name).append(';');
		return names.toString();
	}

	@Test
	public void ordersSubscribedFirstThenLatestStartThenName()
	{
		// With sub subscribed it comes first despite the earliest start; the rest go latest start
		// first with ties by name: Art before Boat in 2030, then Old Fair in 2029.
		EventsAdapter adapter = new EventsAdapter(events(), Collections.singleton("sub"));
		assertEquals("Subscribed Camp;Art Show;Boat Show;Old Fair;", names(adapter));

		// With no subscribed set, Subscribed Camp falls last as the earliest start.
		assertEquals("Art Show;Boat Show;Old Fair;Subscribed Camp;", names(new EventsAdapter(events(), null)));
	}

	@Test
	public void filtersByAnyWordOfTheSearchIgnoringCaseAndBlankShowsAll() throws Exception
	{
		final EventsAdapter adapter = new EventsAdapter(events(), null);

		// The filter publishes its results later, hence the wait on the count before reading
		// names.
		adapter.getFilter().filter("SHOW");
		TestSupport.waitUntil(() -> adapter.getCount() == 2);
		assertEquals("Art Show;Boat Show;", names(adapter));

		// Each word matches on its own (fair finds Old Fair, camp finds Subscribed Camp), and the
		// double space must not produce an empty word that would match all four.
		adapter.getFilter().filter("fair  camp");
		TestSupport.waitUntil(() -> adapter.getCount() == 2);
		assertEquals("Old Fair;Subscribed Camp;", names(adapter));

		adapter.getFilter().filter("zzz");
		TestSupport.waitUntil(() -> adapter.getCount() == 0);

		// A blank search brings back all four events.
		adapter.getFilter().filter(" ");
		TestSupport.waitUntil(() -> adapter.getCount() == 4);
	}
}
