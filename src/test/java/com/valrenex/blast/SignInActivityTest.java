/*
 * Robolectric tests of the sign-in form against a stub API server. They cover a successful staff
 * sign-in, local validation, the result code for each kind of failure, and the forgot-password
 * flow. Each test that needs the server starts it itself, and tearDown stops it. submit fills the
 * form and triggers Go on the password field, and snackbarText reads the message the activity is
 * showing. Outcomes are checked through the activity's result code, the current Session, the
 * account manager and the records the stub server keeps.
 */
package com.valrenex.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.settings.ReqPwdResetCodeActivity;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest
{
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void staffSignsOutTheGuestSignsInAndEntersTheirOnlyEvent() throws Exception
	{
		server = TestSupport.startServer();
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.waitUntil(() -> Session.getCurrent() != null);
		// The splash screen signs in as guest first, and the server records a deviceId on the
		// guest user.
		assertTrue(server.find("users", "u-guest").has("deviceId"));

		final SignInActivity activity = submit("staff@example.com", "staff-pass");
		TestSupport.waitUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Signing in as staff signs the guest out first, which removes the guest's deviceId on the
		// server.
		assertFalse(server.find("users", "u-guest").has("deviceId"));
		Session session = Session.getCurrent();
		assertEquals("staff@example.com", session.getUsername());
		assertEquals("org-expo", session.getOrgId());
		// The signed-in user is added to the device accounts under the app's configured account
		// type.
		assertEquals("staff@example.com", AccountManager.get(activity)
				.getAccountsByType(activity.getString(R.string.appconfig_account_type))[0].name);
	}

	@Test
	public void emptyFieldsAreFlaggedAndNothingIsSent() throws Exception
	{
		// A blank email and an empty password. No server is started in this test, so validation
		// must stop the form before any request.
		SignInActivity activity = submit(" ", "");

		assertEquals(View.VISIBLE, activity.findViewById(R.id.emailErrorText).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordErrorText).getVisibility());
		// No progress dialog under ProgressUtils' tag shows that no request was started.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressUtils.progress"));
		activity.onBackPressed();
		// Back after only a validation error reports a plain cancel.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void failuresGiveTheirResultCodes() throws Exception
	{
		server = TestSupport.startServer();

		// A wrong password keeps the form up; Back reports it.
		final SignInActivity wrong = submit("staff@example.com", "nope");
		TestSupport.waitUntil(() -> snackbarText(wrong) != null);
		assertEquals(wrong.getString(R.string.error_msg_sign_in), snackbarText(wrong));
		assertFalse(wrong.isFinishing());
		wrong.onBackPressed();
		// Back after a rejected sign-in reports RESULT_SIGN_IN_FAILED rather than a cancel.
		assertEquals(SignInActivity.RESULT_SIGN_IN_FAILED, shadowOf(wrong).getResultCode());

		// A guest session the server no longer knows can't be signed out.
		Session.setCurrent(wrong, new Session("u-guest", "guest", "Guest", "sid=gone"));
		// The staff credentials are valid here, so the guest sign-out step is what fails, with its
		// own message and result code.
		final SignInActivity stale = submit("staff@example.com", "staff-pass");
		TestSupport.waitUntil(() -> snackbarText(stale) != null);
		assertEquals(stale.getString(R.string.error_msg_sign_out_guest), snackbarText(stale));
		stale.onBackPressed();
		assertEquals(SignInActivity.RESULT_SIGN_OUT_FAILED, shadowOf(stale).getResultCode());

		// The guest account belongs to two events, so there is no single one to enter.
		Session.setCurrent(stale, null);
		final SignInActivity several = submit("guest", "guest-pass");
		// The sign-in itself succeeds and the activity finishes, but it reports
		// RESULT_SIGN_IN_ORG_FAILED because no event can be entered automatically.
		TestSupport.waitUntil(several::isFinishing);
		assertEquals(SignInActivity.RESULT_SIGN_IN_ORG_FAILED, shadowOf(several).getResultCode());
	}

	@Test
	public void forgotPasswordRequestsAResetCodeThatTheServerRecords() throws Exception
	{
		server = TestSupport.startServer();
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText("staff@example.com");
		// findButton takes the first Button in depth-first order, which in this layout is the one
		// that opens the reset-code screen.
		findButton(activity.findViewById(android.R.id.content)).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		final ReqPwdResetCodeActivity reset = Robolectric.buildActivity(ReqPwdResetCodeActivity.class, next).setup().get();
		// The email typed on the sign-in form is carried over to the reset screen.
		assertEquals("staff@example.com", ((EditText) reset.findViewById(R.id.email)).getText().toString());
		findButton(reset.findViewById(android.R.id.content)).performClick();

		TestSupport.waitUntil(() -> snackbarText(reset) != null);
		assertEquals(reset.getString(R.string.result_msg_pwd_reset_code_sent), snackbarText(reset));
		// The stub server stores the reset code under the staff user's id.
		JsonObject recorded = server.list("pwdResetCodes").get(0).getAsJsonObject();
		assertEquals("u-staff", recorded.get("userId").getAsString());
	}

	/** Opens the sign-in form, fills it in and presses Go on the password field. */
	private static SignInActivity submit(String email, String password)
	{
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(email);
		EditText passwordField = (EditText) activity.findViewById(R.id.password);
		passwordField.setText(password);
		// Submitting through the keyboard's Go action tests the editor-action path rather than a
		// button click.
		passwordField.onEditorAction(EditorInfo.IME_ACTION_GO);
		return activity;
	}

	/**
	 * Depth-first search that returns the first Button in the tree, or null when there is none.
	 */
	private static Button findButton(View view)
	{
		if (view instanceof Button)
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = findButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** @return The text of the snackbar the activity shows, or null. */
	private static String snackbarText(Activity activity)
	{
		Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
		// Only a snackbar created for this activity and still showing counts, so one left over
		// from an earlier activity in the same test is ignored.
		return snackbar != null && snackbar.getContext() == activity && snackbar.isShowing() ? snackbar.getText().toString() : null;
	}
}
