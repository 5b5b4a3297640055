/*
 * Builds requests with NewFeedEntryRequestBuilder, runs them through a SpiceManager bound to
 * MessagingApiService, and checks what the server stored under feedEntries. setUp binds services
 * and starts the server before signing in as staff, and starts the SpiceManager last; tearDown
 * stops the manager before the server. TestSupport.outcome yields either the request's result,
 * cast here to Message, or the SpiceException it failed with, and the refusal case relies on that.
 * The file helper writes attachments whose bytes equal their own names, so stored() can compare
 * the server's copies byte for byte.
 */
package com.valrenex.blast.feed.robospice.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewFeedEntryRequestBuilderTest
{
	private ApiServer server;
	/**
	 * Created with each test instance and started in setUp with the application context;
	 * shouldStop in tearDown ends it.
	 */
	private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
		TestSupport.signIn("staff@example.com", "staff-pass", "org-expo");
		spiceMgr.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		spiceMgr.shouldStop();
		server.stop();
	}

	@Test
	public void sendsSubjectMessageAndTheLinkOfAStickyEntryOnly() throws Exception
	{
		// With sticky false, the URL passed alongside is dropped: the stored entry has no
		// stickyUrl key at all.
		Message posted = (Message) TestSupport.outcome(spiceMgr, new NewFeedEntryRequestBuilder("g-expo-team")
				.subject("Gates").message("Open at nine").sticky(false, "https://example.com/ignored").build());
		JsonObject entry = server.find("feedEntries", posted.getId());
		assertEquals("g-expo-team", posted.getReceiverGroupId());
		assertEquals("Gates", entry.get("subject").getAsString());
		assertEquals("Open at nine", entry.get("content").getAsString());
		assertFalse(entry.get("sticky").getAsBoolean());
		assertFalse(entry.has("stickyUrl"));

		// A null subject may come back either as a missing key or as JSON null; the assertion
		// accepts both and rejects any real value.
		posted = (Message) TestSupport.outcome(spiceMgr, new NewFeedEntryRequestBuilder("g-expo-team")
				.subject(null).message("See the map").sticky(true, "https://example.com/map").build());
		entry = server.find("feedEntries", posted.getId());
		assertFalse(entry.has("subject") && !entry.get("subject").isJsonNull());
		assertTrue(entry.get("sticky").getAsBoolean());
		assertEquals("https://example.com/map", entry.get("stickyUrl").getAsString());

		// an organization the staff member is not in: the server's refusal fails the request
		assertTrue(TestSupport.outcome(spiceMgr, new NewFeedEntryRequestBuilder("g-marathon-alerts")
				.message("Wrong event").sticky(false, null).build()) instanceof SpiceException);
	}

	@Test
	public void uploadsEachFileWithItsPreview() throws Exception
	{
		// Three attachments go in, but the entry lists two: the thumbnail becomes the image's
		// previewFileName instead of an item of its own, and the audio keeps its 2750 ms duration
		// and has no preview.
		AttachmentsList atts = new AttachmentsList();
		atts.add(file("thumb.jpeg", "thumbnail", "jpeg", 0));
		atts.add(file("photo.jpeg", "image", "jpeg", 0));
		atts.add(file("voice.m4a", "audio", "m4a", 2750));

		Message posted = (Message) TestSupport.outcome(spiceMgr,
				new NewFeedEntryRequestBuilder("g-expo-alerts").sticky(false, null).attachments(atts).build());

		JsonObject entry = server.find("feedEntries", posted.getId());
		assertTrue(posted.isCompleted());
		// No message was set, so content is stored as JSON null. isCompleted confirms that the
		// post finished after the uploads.
		assertTrue(entry.get("content").isJsonNull());
		JsonArray files = entry.getAsJsonArray("attachments");
		assertEquals(2, files.size());
		JsonObject image = files.get(0).getAsJsonObject();
		assertEquals("image", image.get("mediaType").getAsString());
		assertArrayEquals("thumb.jpeg".getBytes(), stored(image.get("previewFileName")));
		assertArrayEquals("photo.jpeg".getBytes(), stored(image.get("mediaFileName")));
		JsonObject voice = files.get(1).getAsJsonObject();
		assertEquals("audio", voice.get("mediaType").getAsString());
		assertEquals(2750, voice.get("duration").getAsLong());
		assertArrayEquals("voice.m4a".getBytes(), stored(voice.get("mediaFileName")));
		assertNull(voice.get("previewFileName"));
		assertNotEquals(image.get("mediaFileName"), voice.get("mediaFileName"));
	}

	/**
	 * Writes the name's own bytes to a file in the app's cache dir and records its absolute path,
	 * format and duration in Attachment.Info. Images pass 0 as the duration.
	 */
	private static Attachment file(String name, String type, String format, long durationMs) throws Exception
	{
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), name.getBytes());
		Attachment.Info info = new Attachment.Info();
		info.setFileName(f.getAbsolutePath());
		info.setFormat(format);
		info.setDurationMs(durationMs);
		Attachment att = new Attachment();
		att.setType(type);
		att.setInfo(info);
		return att;
	}

	/**
	 * Resolves a stored name against server.filesDir; the read throws if the element is JSON null
	 * or the file is absent, failing the test.
	 */
	private byte[] stored(JsonElement fileName) throws Exception
	{
		return Files.readAllBytes(new File(server.filesDir, fileName.getAsString()).toPath());
	}
}
