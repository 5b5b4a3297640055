/*
 * Checks UserHistory.hasUpdated. An id never seen counts as updated, and a null time never does.
 * Once a time is kept for an id, only a strictly later time counts as updated, and a later update
 * call replaces the kept time.
 */
package com.valrenex.tokknox.users.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserHistoryTest
{
	@Test
	public void onlyANewerTimeThanTheKeptOneCountsAsUpdated()
	{
		UserHistory history = UserHistory.getInstance(RuntimeEnvironment.getApplication());
		// A fresh id per run means no entry can already exist for it, which the "never seen" case
		// depends on.
		String id = "history-" + System.nanoTime();
		DateTime kept = new DateTime(2030, 1, 10, 9, 0);

		assertTrue("never seen", history.hasUpdated(id, kept));
		assertFalse("no time", history.hasUpdated(id, null));

		history.update(Collections.singletonList(id), Collections.singletonList(kept));
		assertFalse("same time", history.hasUpdated(id, kept));
		assertFalse("older time", history.hasUpdated(id, kept.minusSeconds(1)));
		assertTrue("newer time", history.hasUpdated(id, kept.plusSeconds(1)));

		history.update(Arrays.asList(id), Arrays.asList(kept.plusDays(1)));
		// The kept time is now kept plus one day, so kept plus one second is older and no longer
		// counts as updated.
		assertFalse("newer time kept", history.hasUpdated(id, kept.plusSeconds(1)));
	}
}
