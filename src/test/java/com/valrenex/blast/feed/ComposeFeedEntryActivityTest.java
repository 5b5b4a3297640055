/*
 * Drives the feed entry composer against the stub server, signed in as staff of the expo
 * organisation and opened for the alert feed. setUp binds services, dismisses any snackbar left by
 * the static SnackbarManager, starts the server, signs in, builds the activity and waits for the
 * To button. Helpers act through the UI the way a user would: toggleRecipient works the recipient
 * dialog, attach and pick go through the attach dialog and answer the gallery intent, and snackbar
 * reads the shown message. entry finds a stored entry on the server. Tests check sending, delivery
 * errors across stop and restart, recipient load retry, state restore, sticky rules, validation
 * and attachment handling.
 */
package com.valrenex.blast.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.blast.R;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.media.RecordVoiceActivity;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.ui.AttachMediaView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComposeFeedEntryActivityTest
{
	/**
	 * Tests that replace the server assign the new one here, so tearDown stops the server that is
	 * running at the end.
	 */
	private ApiServer server;
	/**
	 * Every helper reads this field, so a test that builds a second composer assigns it here
	 * before using the helpers.
	 */
	private ComposeFeedEntryActivity compose;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		// SnackbarManager is static, so a snackbar from an earlier test would otherwise be read as
		// this test's message.
		SnackbarManager.dismiss();
		server = TestSupport.startServer();
		TestSupport.signIn("staff@example.com", "staff-pass", "org-expo");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeFeedEntryActivity.class)
				.putExtra("Extras.feedId", "g-expo-alerts");
		compose = Robolectric.buildActivity(ComposeFeedEntryActivity.class, intent).setup().get();
		// Each test starts only after the To button is visible.
		TestSupport.waitUntil(() -> compose.findViewById(R.id.toButton).getVisibility() == View.VISIBLE);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void postsAMessageWithAPhotoToTheFeedAndAChosenGroup() throws Exception
	{
		// Before any choice, the recipient summary holds only the opened feed.
		assertEquals("This feed", text(R.id.toText));
		((EditText) compose.findViewById(R.id.message)).setText("Doors open at nine");
		toggleRecipient("Expo Team");
		assertEquals("This feed, Expo Team", text(R.id.toText));

		pick(Uri.fromFile(copy("logo.png")));
		// A picked file first shows as a processing Request and becomes an AttachmentsList when
		// ready; the send waits for that.
		TestSupport.waitUntil(() -> attachments().getAdapter().getItem(0) instanceof AttachmentsList);
		shadowOf(compose).clickMenuItem(R.id.action_send);
		TestSupport.waitUntil(compose::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
		// The result lists every feed id that was delivered to, with the chosen group before the
		// opened feed.
		assertEquals(Arrays.asList("g-expo-team", "g-expo-alerts"),
				shadowOf(compose).getResultIntent().getStringArrayListExtra("Extras.recFeedIds"));
		for (String feedId : new String[] {"g-expo-alerts", "g-expo-team"})
		{
			JsonObject entry = entry(feedId, "Doors open at nine");
			JsonObject photo = entry.getAsJsonArray("attachments").get(0).getAsJsonObject();
			assertEquals("image", photo.get("mediaType").getAsString());
			// Each copy of the entry carries a photo whose preview file name differs from its
			// media file name, and that preview exists in the server's files.
			assertNotEquals(photo.get("mediaFileName"), photo.get("previewFileName"));
			assertTrue(new File(server.filesDir, photo.get("previewFileName").getAsString()).isFile());
		}
	}

	@Test
	public void aFailedDeliveryIsReportedEvenWhenAnotherFinishesLast() throws Exception
	{
		// Services made now, with a session, cache the deliveries' results as on a device.
		TestSupport.bindServices();
		ActivityController<ComposeFeedEntryActivity> controller = Robolectric.buildActivity(ComposeFeedEntryActivity.class, compose.getIntent()).setup();
		compose = controller.get();
		TestSupport.waitUntil(() -> compose.findViewById(R.id.toButton).getVisibility() == View.VISIBLE);
		((EditText) compose.findViewById(R.id.message)).setText("Doors open at nine");
		toggleRecipient("Expo Team");
		// Removing the team group from the server makes the delivery to it fail, while the
		// delivery to the alert feed still succeeds.
		server.list("groups").remove(server.find("groups", "g-expo-team"));
		shadowOf(compose).clickMenuItem(R.id.action_send);

		// The refused delivery is retried after the feed's has ended; both end while the screen
		// is away, and on its return the refused one is looked at first.
		controller.pause().stop();
		// This is the request that ends last; both requests end while the screen is stopped.
		TestSupport.waitUntilEnded(MessagingApiService.class, Message.class, "NewFeedEntry_g-expo-team");
		controller.restart().resume();
		// The expected text is the format string filled with the plural for one recipient,
		// matching the one refused group.
		String error = String.format(compose.getString(R.string.error_msg_new_feed_entry_format),
				compose.getResources().getQuantityString(R.plurals.num_recipients, 1, 1));
		// Waiting for either outcome lets a wrongly finished screen fail the assertion below
		// instead of timing out.
		TestSupport.waitUntil(() -> compose.isFinishing() || error.equals(snackbar()));
		assertFalse(compose.isFinishing());
	}

	@Test
	public void recipientsCanBeChosenOnceARetriedGroupLoadSucceeds() throws Exception
	{
		// The stopped server makes the second composer's recipient load fail and show the load
		// error.
		server.stop();
		ComposeFeedEntryActivity second = Robolectric.buildActivity(ComposeFeedEntryActivity.class, compose.getIntent()).setup().get();
		TestSupport.waitUntil(() -> second.getString(R.string.error_msg_load_entry_recipients).equals(snackbar()));

		server = TestSupport.startServer();
		// The restarted server needs a new sign-in before the retry can load the groups.
		TestSupport.signIn("staff@example.com", "staff-pass", "org-expo");
		SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
		// An enabled To button shows that the retried load has succeeded.
		TestSupport.waitUntil(() -> second.findViewById(R.id.toButton).isEnabled());
		// The helpers act on compose, so it now points at the second screen.
		compose = second;
		toggleRecipient("Expo Team");
		assertEquals("This feed, Expo Team", text(R.id.toText));
	}

	@Test
	public void aPendingAttachmentSurvivesTheProcessBeingRestored() throws Exception
	{
		pick(Uri.fromFile(copy("logo.png")));
		Bundle state = new Bundle();
		// The saved state is written to a Parcel and read back as a new Bundle, as happens when
		// the process is restored, so everything in it must survive parceling.
		compose.onSaveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		// Only create runs with the restored bundle, so the attachment list is checked before any
		// processing could finish.
		compose = Robolectric.buildActivity(ComposeFeedEntryActivity.class, compose.getIntent()).create(restored).get();
		assertTrue(attachments().getAdapter().getItem(0) instanceof AttachmentProcessor.Request);
	}

	@Test
	public void stickyEntriesGoToTheFeedAloneAndSomeRecipientIsAlwaysChosen()
	{
		Switch sticky = (Switch) compose.findViewById(R.id.stickyIndicator);
		toggleRecipient("Expo Team");
		// Turning sticky on drops the chosen group from the summary and shows the URL field.
		sticky.setChecked(true);
		assertEquals(View.VISIBLE, compose.findViewById(R.id.urlLink).getVisibility());
		assertEquals("This feed", text(R.id.toText));

		// Choosing a group while sticky is on turns sticky off and hides the URL field again.
		toggleRecipient("Expo Volunteers");
		assertFalse(sticky.isChecked());
		assertEquals(View.GONE, compose.findViewById(R.id.urlLink).getVisibility());
		assertEquals("This feed, Expo Volunteers", text(R.id.toText));

		// With both the feed and the group deselected, the summary falls back to "This feed", so
		// some recipient always stays chosen.
		toggleRecipient("This feed");
		toggleRecipient("Expo Volunteers");
		assertEquals("This feed", text(R.id.toText));
	}

	@Test
	public void incompleteEntriesAreRefusedAndBackAsksBeforeDroppingText()
	{
		// An empty entry is refused with the incomplete message.
		shadowOf(compose).clickMenuItem(R.id.action_send);
		assertEquals(compose.getString(R.string.activity_compose_feed_entry_error_incomplete), snackbar());

		((EditText) compose.findViewById(R.id.message)).setText("Read this");
		((Switch) compose.findViewById(R.id.stickyIndicator)).setChecked(true);
		// A sticky entry without a URL is refused, and nothing reaches the server.
		shadowOf(compose).clickMenuItem(R.id.action_send);
		assertEquals(compose.getString(R.string.error_msg_sticky_url_missing), snackbar());
		assertFalse(server.list("feedEntries").toString().contains("Read this"));

		// Back with typed text opens a confirmation dialog instead of finishing; idling the main
		// looper lets the dialog appear and later lets the confirmation take effect.
		compose.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(compose.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(compose.isFinishing());
	}

	@Test
	public void attachmentsAreReadyProcessingOrDroppedAndOnlyTheOnesLeftAreSent() throws Exception
	{
		// A text file is refused at once with the unsupported type message and never reaches the
		// list.
		pick(Uri.fromFile(copy("notes.txt")));
		assertEquals(compose.getString(R.string.error_msg_unsupported_message_attachment), snackbar());
		// A missing file fails only after the attempt to read it, so the test waits for the error;
		// afterwards the list stays hidden because nothing was added.
		pick(Uri.fromFile(new File(compose.getCacheDir(), "missing.jpg")));
		TestSupport.waitUntil(() -> compose.getString(R.string.error_msg_new_message_attachment).equals(snackbar()));
		assertEquals(View.GONE, attachments().getVisibility());

		pick(Uri.fromFile(copy("logo.png")));
		assertEquals(View.VISIBLE, attachments().getVisibility());
		assertTrue(attachments().getAdapter().getItem(0) instanceof AttachmentProcessor.Request);
		// Send is hidden while any attachment is still processing.
		assertFalse(sendVisible());
		TestSupport.waitUntil(() -> attachments().getAdapter().getItem(0) instanceof AttachmentsList && sendVisible());

		// Choosing voice starts RecordVoiceActivity for a result; the test runs that activity from
		// the same intent and hands its result back.
		attach(AddAttachmentPosition.VOICE);
		Intent recording = shadowOf(compose).getNextStartedActivityForResult().intent;
		RecordVoiceActivity recorder = Robolectric.buildActivity(RecordVoiceActivity.class, recording).setup().get();
		recorder.findViewById(com.valrenex.tokknox.R.id.record).performClick();
		// Main looper time is advanced 2500 ms between start and stop, which sets the recorded
		// duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		recorder.findViewById(com.valrenex.tokknox.R.id.record).performClick();
		assertTrue(recorder.isFinishing());
		shadowOf(compose).receiveResult(recording, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		assertEquals(2, attachments().getAdapter().getCount());

		// getView builds the first cell, the photo, so its delete button can be clicked and the
		// photo dropped.
		AttachMediaView photo = (AttachMediaView) attachments().getAdapter().getView(0, null, attachments());
		photo.findViewById(com.valrenex.tokknox.R.id.delete).performClick();
		assertEquals(1, attachments().getAdapter().getCount());

		shadowOf(compose).clickMenuItem(R.id.action_send);
		TestSupport.waitUntil(compose::isFinishing);
		JsonArray sent = entry("g-expo-alerts", null).getAsJsonArray("attachments");
		assertEquals(1, sent.size());
		assertEquals("audio", sent.get(0).getAsJsonObject().get("mediaType").getAsString());
		// Only the voice note is sent, and its duration is at least the 2500 ms that passed on the
		// looper.
		assertTrue(sent.get(0).getAsJsonObject().get("duration").getAsLong() >= 2500);
	}

	/**
	 * The ordinals, 0 and 1, are used as list positions in the attach dialog, so the order must
	 * match the dialog's items.
	 */
	private enum AddAttachmentPosition { VOICE, GALLERY }

	/** Chooses a source in the attach dialog; without a camera it offers voice and gallery. */
	private void attach(AddAttachmentPosition source)
	{
		shadowOf(compose).clickMenuItem(R.id.action_attach);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source.ordinal(), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the file in the gallery, as the gallery app would answer. */
	private void pick(Uri uri)
	{
		attach(AddAttachmentPosition.GALLERY);
		Intent gallery = shadowOf(compose).getNextStartedActivityForResult().intent;
		// The gallery request asks for any type with EXTRA_MIME_TYPES limiting the choice to
		// images and videos.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("*/*", gallery.getType());
		assertArrayEquals(new String[] {"image/*", "video/*"}, gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		// The answer is RESULT_OK with the file's URI as data, as a gallery app would return it.
		shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private void toggleRecipient(String name)
	{
		compose.findViewById(R.id.toButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Every item whose toString equals the name is clicked, which toggles its check; the
		// positive button then confirms the choice.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i).toString()))
				list.performItemClick(null, i, i);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File copy(String name) throws Exception
	{
		File f = new File(compose.getCacheDir(), name);
		// PNG files are copied from the app's drawable resources by a path relative to the working
		// directory; any other name is written with its own name as content.
		if (name.endsWith(".png"))
			Files.copy(Paths.get("src/main/res/drawable", name), f.toPath());
		else
			Files.write(f.toPath(), name.getBytes());
		return f;
	}

	private TwoWayView attachments()
	{
		return (TwoWayView) compose.findViewById(R.id.attachmentList);
	}

	private boolean sendVisible()
	{
		Menu menu = ((Toolbar) compose.findViewById(R.id.appBar)).getMenu();
		// onPrepareOptionsMenu is called first so the send item's visibility reflects the current
		// attachments.
		compose.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_send).isVisible();
	}

	private String text(int id)
	{
		return ((TextView) compose.findViewById(id)).getText().toString();
	}

	private static String snackbar()
	{
		// The main looper runs idle first so a snackbar posted by the last action is showing; when
		// none is, the result is null.
		shadowOf(Looper.getMainLooper()).idle();
		return SnackbarManager.getCurrentSnackbar() != null ? SnackbarManager.getCurrentSnackbar().getText().toString() : null;
	}

	/** @return The feed's entry with that content (null: none). */
	private JsonObject entry(String feedId, String content)
	{
		for (JsonElement e : server.list("feedEntries"))
		{
			JsonObject entry = e.getAsJsonObject();
			if (feedId.equals(entry.get("feedId").getAsString())
					&& (content == null ? entry.get("content").isJsonNull() : content.equals(entry.get("content").getAsString())))
				return entry;
		}
		throw new AssertionError("No entry in " + feedId);
	}
}
