/*
 * Drives the account screen of SettingsFragmentActivity against the ApiServer. It covers editing
 * names, picking a gallery avatar, recreation while a resize is running, a failed update while
 * stopped, and validation of blank names. Each test first signs in through LoginRequest, then
 * opens the screen. submit() uses the nickname field's GO editor action as the save trigger.
 * savedState reads the content fragment's saved bundle, where the resized photo shows up under
 * StateKey.newAvatarUri, and avatar() reads the file the server stored for u-staff.
 */
package com.valrenex.blast.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.nispok.snackbar.SnackbarManager;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.blast.R;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.settings.SettingsFragmentActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest
{
	/**
	 * Built once when the class loads and shared by every test; the extra makes the activity open
	 * the account screen.
	 */
	private static final Intent ACCOUNT = new Intent(RuntimeEnvironment.getApplication(), SettingsFragmentActivity.class)
			.putExtra(SettingsFragmentActivity.EXTRA_SHOW_ACCOUNT, true);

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
		server.stop();
	}

	@Test
	public void savesNewNamesAndAGalleryAvatarThatShowAfterReopening() throws Exception
	{
		signIn("staff@example.com", "staff-pass");
		final Activity activity = openLoaded();
		assertEquals("Sam", text(activity, R.id.firstName));

		((EditText) activity.findViewById(R.id.firstName)).setText("Samuel");
		((EditText) activity.findViewById(R.id.lastName)).setText("Stone");
		// The resize runs in the background; waiting until its Uri appears in the saved state
		// makes submit send the resized file rather than the picked one.
		pickFromGallery(activity);
		TestSupport.waitUntil(() -> savedState(activity).containsKey("StateKey.newAvatarUri"));
		Uri resized = savedState(activity).getParcelable("StateKey.newAvatarUri");
		submit(activity);
		TestSupport.waitUntil(activity::isFinishing);

		JsonObject user = server.find("users", "u-staff");
		assertEquals("Stone", user.get("lastName").getAsString());
		// The server's avatar must match the resized file byte for byte, and reopening shows the
		// saved names loaded back from the server.
		assertArrayEquals(Files.readAllBytes(new File(resized.getPath()).toPath()), avatar());

		Activity reopened = openLoaded();
		assertEquals("Samuel", text(reopened, R.id.firstName));
		assertEquals("Stone", text(reopened, R.id.lastName));
	}

	@Test
	public void resizedPhotoSurvivesRecreation() throws Exception
	{
		signIn("staff@example.com", "staff-pass");
		ActivityController<SettingsFragmentActivity> controller = Robolectric.buildActivity(SettingsFragmentActivity.class, ACCOUNT).setup();
		Activity activity = controller.get();
		// Waits here instead of calling openLoaded because this test needs the controller to drive
		// the lifecycle.
		TestSupport.waitUntil(() -> "Sam".equals(text(activity, R.id.firstName)));

		// The resize finishes while the screen is stopped, before it is recreated.
		pickFromGallery(activity);
		File cache = new File(activity.getCacheDir(), "local_tasks");
		// Polls at most 200 times, 50 ms apart (10 s), until the cache directory holds a file.
		// Only then is the activity paused, saved, stopped and destroyed.
		for (int i = 0; i < 200 && (cache.list() == null || cache.list().length == 0); i++)
			Thread.sleep(50);
		Bundle state = new Bundle();
		controller.pause().saveInstanceState(state).stop().destroy();

		// The new activity is set up from the saved bundle and must pick up the resize result and
		// expose it in its own saved state.
		Activity recreated = Robolectric.buildActivity(SettingsFragmentActivity.class, ACCOUNT).setup(state).get();
		TestSupport.waitUntil(() -> savedState(recreated).containsKey("StateKey.newAvatarUri"));
		submit(recreated);
		TestSupport.waitUntil(recreated::isFinishing);
		// Masking turns the signed byte into 0 to 255, so a stored byte of -1 compares equal to
		// 0xFF.
		assertEquals(0xFF, avatar()[0] & 0xFF);	// the resized JPEG replaced the seed PNG
	}

	@Test
	public void anUpdateThatFailedWhileAwayOffersRetryOnReturn() throws Exception
	{
		signIn("staff@example.com", "staff-pass");
		ActivityController<SettingsFragmentActivity> controller = Robolectric.buildActivity(SettingsFragmentActivity.class, ACCOUNT).setup();
		Activity activity = controller.get();
		TestSupport.waitUntil(() -> "Sam".equals(text(activity, R.id.firstName)));

		// With the server stopped, the update fails. Pausing and stopping before waiting for the
		// UpdateMyInfo request makes the failure arrive while the screen is away; after restart
		// and resume, the failure snackbar must appear.
		server.stop();
		submit(activity);
		controller.pause().stop();
		TestSupport.waitUntilEnded(UserApiService.class, ApiResponse.class, "UpdateMyInfo");
		controller.restart().resume();
		TestSupport.waitUntil(() -> SnackbarManager.getCurrentSnackbar() != null
				&& activity.getString(R.string.error_msg_update_failure).equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
	}

	@Test
	public void blankNamesAreFlaggedAndNothingIsSent() throws Exception
	{
		signIn("staff@example.com", "staff-pass");
		Activity activity = openLoaded();

		((EditText) activity.findViewById(R.id.firstName)).setText(" ");
		// A single space is flagged as a blank first name, and only the first name's error text
		// shows.
		submit(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.firstNameErrorText).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lastNameErrorText).getVisibility());

		((EditText) activity.findViewById(R.id.firstName)).setText("Samuel");
		((EditText) activity.findViewById(R.id.lastName)).setText("");
		submit(activity);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.firstNameErrorText).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lastNameErrorText).getVisibility());

		// No progress fragment was shown and the server still has "Sam", so neither blank
		// submission reached the server.
		assertNull(((SettingsFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ProgressUtils.progress"));
		assertEquals("Sam", server.find("users", "u-staff").get("firstName").getAsString());
	}

	/** Signs in through the app's login request and makes the session current. */
	private static void signIn(String username, String password) throws Exception
	{
		// Uses its own SpiceManager on UserApiService. A failure is rethrown as an AssertionError
		// from the callback. The manager is stopped only after the session has arrived, and that
		// session is then made current.
		Application app = RuntimeEnvironment.getApplication();
		SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
		spiceMgr.start(app);
		final Session[] session = new Session[1];
		spiceMgr.execute(new LoginRequest(((TokKnoxApplication) app).getDeviceTokenStore(), username, password), new RequestListener<Session>()
		{
			@Override
			public void onRequestFailure(SpiceException e)
			{
				throw new AssertionError(e);
			}

			@Override
			public void onRequestSuccess(Session result)
			{
				session[0] = result;
			}
		});
		TestSupport.waitUntil(() -> session[0] != null);
		spiceMgr.shouldStop();
		Session.setCurrent(app, session[0]);
		// The users source's cache belongs to the session its service was made in.
		TestSupport.bindServices();
	}

	/** Opens the account screen and waits until the user's names have come from the server. */
	private static Activity openLoaded() throws Exception
	{
		// Returns once the first-name field is non-empty, meaning the user's data has loaded.
		final Activity activity = Robolectric.buildActivity(SettingsFragmentActivity.class, ACCOUNT).setup().get();
		TestSupport.waitUntil(() -> !text(activity, R.id.firstName).isEmpty());
		return activity;
	}

	/** Taps the avatar, chooses the gallery and answers with a photo. */
	private static void pickFromGallery(Activity activity) throws Exception
	{
		// The main looper must run before the chooser dialog exists. Item 0 is the gallery,
		// confirmed by the ACTION_GET_CONTENT request. The app's logo.png, read relative to the
		// working directory, is copied into files dir and returned as the picked photo.
		activity.findViewById(R.id.avatar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		File photo = new File(activity.getFilesDir(), "photo.png");
		Files.copy(Paths.get("src/main/res/drawable/logo.png"), photo.toPath());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** @return What the account screen would keep across recreation. */
	private static Bundle savedState(Activity activity)
	{
		// Calls the fragment's onSaveInstanceState into a new bundle each time, without touching
		// the activity's lifecycle.
		Bundle state = new Bundle();
		((SettingsFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ContentFragment").onSaveInstanceState(state);
		return state;
	}

	private byte[] avatar() throws Exception
	{
		// The server stores the avatar under filesDir as avatar_u-staff.png.
		return Files.readAllBytes(new File(server.filesDir, "avatar_u-staff.png").toPath());
	}

	/**
	 * Fires IME_ACTION_GO on the nickname field, which the screen treats as the save action.
	 */
	private static void submit(Activity activity)
	{
		((EditText) activity.findViewById(R.id.nickname)).onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	/**
	 * Reads a field's current text; every id passed here must be an EditText.
	 */
	private static String text(Activity activity, int id)
	{
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
