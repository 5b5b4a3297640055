/*
 * Runs the messaging requests through a SpiceManager bound to MessagingApiService against a stub
 * server: NewMessageRequest, GetMessageRequest, UpdateReadStatusRequest and DeleteMessagesRequest.
 * Each test checks both the objects returned and the JSON the server stored, read back with
 * server.find and server.list. The manager is created in setUp but started only by signIn, so a
 * test must call signIn before it runs any request. Attachments are built with part and file, and
 * a file attachment points at a temp file with a flag that decides whether that file is deleted
 * after sending.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.messaging.model.Attachment;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MessageRequestsTest
{
	private ApiServer server;
	private SpiceManager mgr;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
		// A new manager for each test; it is started later, by signIn.
		mgr = new SpiceManager(MessagingApiService.class);
	}

	@After
	public void tearDown()
	{
		mgr.shouldStop();
		server.stop();
	}

	private void signIn(String username, String password) throws Exception
	{
		// Every sign-in here uses org-expo, which is why fetched messages carry that org id.
		TestSupport.signIn(username, password, "org-expo");
		mgr.start(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds an attachment with only a type and text and no file info.
	 */
	private static Attachment part(String type, String text)
	{
		Attachment att = new Attachment();
		att.setType(type);
		att.setText(text);
		return att;
	}

	/**
	 * An image attachment with null text whose info names the local path. The cleanup flag decides
	 * whether the file remains after sending, as the checks on photo.exists() show.
	 */
	private static Attachment file(File file, boolean cleanup)
	{
		Attachment att = part("image", null);
		Attachment.Info info = new Attachment.Info();
		info.setFileName(file.getPath());
		info.setFormat("png");
		info.setWidth(4);
		info.setCleanupRequired(cleanup);
		att.setInfo(info);
		return att;
	}

	private static File tempFile() throws Exception
	{
		File file = File.createTempFile("photo", ".png");
		// Gives the temp file non-empty content so there is something to upload.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		return file;
	}

	private static Set<String> ids(String... ids)
	{
		// Duplicate ids collapse, matching the set the requests return.
		return new HashSet<>(Arrays.asList(ids));
	}

	@Test
	public void sendFetchMarkAndDeleteAMessage() throws Exception
	{
		signIn("staff@example.com", "staff-pass");
		File photo = tempFile();
		// Three parts of different types are sent, and the calendar part carries its JSON in the
		// text field.
		Message sent = TestSupport.run(mgr, NewMessageRequest.newMessageToUser("u-guest", Arrays.asList(
				part("text", "See you at the stand"), file(photo, true), part("calendar", "{\"title\":\"Briefing\"}"))));
		assertTrue(sent.isCompleted());
		// The photo was marked for clean-up, so it is gone once the send completes.
		assertFalse(photo.exists());

		Message got = TestSupport.run(mgr, new GetMessageRequest(sent.getId()));
		assertEquals("u-staff", got.getSenderId());
		assertEquals("u-guest", got.getRecipientId());
		assertEquals("org-expo", got.getOrgId());
		List<Attachment> parts = got.getAttachments();
		// The fetched message keeps the parts in the order they were sent.
		assertEquals(Arrays.asList("text", "image", "calendar"), Arrays.asList(parts.get(0).getType(), parts.get(1).getType(), parts.get(2).getType()));
		assertEquals("See you at the stand", parts.get(0).getText());
		// The stored image's file name resolves under the server's files directory, which shows
		// the file was uploaded.
		assertTrue(new File(server.filesDir, parts.get(1).getInfo().getFileName()).isFile());
		assertEquals(4, parts.get(1).getInfo().getWidth());
		assertFalse(got.isRead());

		// The request returns the set of ids the server actually updated.
		assertEquals(ids(sent.getId()), TestSupport.run(mgr, new UpdateReadStatusRequest(ids(sent.getId()), true)));
		assertTrue(TestSupport.run(mgr, new GetMessageRequest(sent.getId())).isRead());

		assertEquals(ids(sent.getId()), TestSupport.run(mgr, new DeleteMessagesRequest(ids(sent.getId()))));
		// After deletion the server no longer finds the message.
		assertNull(server.find("messages", sent.getId()));
	}

	@Test
	public void aLoneTextGoesWithTheNewMessageAndOtherPartsFollowOneByOne() throws Exception
	{
		signIn("staff@example.com", "staff-pass");
		Message lone = TestSupport.run(mgr, NewMessageRequest.newMessageToGroup("g-expo-team",
				Collections.singletonList(part("text", "Radios at the desk"))));
		JsonObject stored = server.find("messages", lone.getId());
		assertEquals("g-expo-team", lone.getRecipientId());
		// A message made of a single text part is stored with exactly one part.
		assertEquals(1, stored.getAsJsonArray("messageParts").size());
		assertTrue(lone.isCompleted());

		// The photo is kept when not marked for clean-up.
		File photo = tempFile();
		Message two = TestSupport.run(mgr, NewMessageRequest.newMessageToGroup("g-expo-team",
				Arrays.asList(part("text", "Floor plan"), file(photo, false))));
		assertEquals(2, two.getAttachments().size());
		assertTrue(two.isCompleted());
		// The flag was false here, so the local photo is left in place.
		assertTrue(photo.exists());

		// The guest is no member of the team: the new message is refused before any part is sent.
		TestSupport.signIn("guest", "guest-pass", "org-expo");
		// The message count taken before the attempt shows later that the refused send created no
		// message record.
		int count = server.list("messages").size();
		try
		{
			TestSupport.run(mgr, NewMessageRequest.newMessageToGroup("g-expo-team", Arrays.asList(part("text", "Hi"), part("text", "there"))));
			throw new AssertionError("Sent by a non-member");
		}
		catch (SpiceException expected)
		{
			assertEquals(count, server.list("messages").size());
		}
	}

	@Test
	public void readStatusResultHoldsOnlyTheIdsTheServerUpdated() throws Exception
	{
		signIn("guest", "guest-pass");

		// Of the three ids sent, only the guest's own message is in the result; the missing id and
		// the other message are left out.
		assertEquals(ids("m-guest-hello"), TestSupport.run(mgr, new UpdateReadStatusRequest(ids("m-guest-hello", "m-missing", "m-team-welcome"), true)));
		// Marking as read puts the reader's user id in readBy.
		assertEquals("[\"u-guest\"]", server.find("messages", "m-guest-hello").get("readBy").toString());

		assertEquals(ids("m-guest-hello"), TestSupport.run(mgr, new UpdateReadStatusRequest(ids("m-guest-hello"), false)));
		// Marking as unread removes that id, leaving readBy empty.
		assertEquals(0, server.find("messages", "m-guest-hello").getAsJsonArray("readBy").size());
	}
}
