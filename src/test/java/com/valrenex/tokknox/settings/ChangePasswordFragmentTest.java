/*
 * Drives the password-change screen ChangePasswordActivity in several ways. It is reached from
 * SignInActivity when the server demands a new password, its fields are validated one by one, and
 * its failures are reported through a snackbar. Tests that need the server start a stub server
 * themselves, while eachFieldIsCheckedInTurn and missingAccountIsReported run without one. open
 * sets a staff session the server does not recognise and adds a device account holding "old-pass",
 * so the current-password check passes against that account while server calls fail.
 */
package com.valrenex.tokknox.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.blast.SignInActivity;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest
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
		// The server is null for tests that never started one.
		if (server != null)
			server.stop();
	}

	@Test
	public void userWhoMustChangeThePasswordChangesItThenEntersTheEvent() throws Exception
	{
		server = TestSupport.startServer();
		// This user's server record requires a password change, and the GO action on the password
		// field submits the sign-in.
		final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.email)).setText("new@example.com");
		((EditText) signIn.findViewById(R.id.password)).setText("temp-pass");
		((EditText) signIn.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);

		// Sign-in runs asynchronously, so the test polls until the change screen is started for a
		// result.
		TestSupport.waitUntil(() -> shadowOf(signIn).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
		assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
		final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
		// In this forced mode the current-password field is hidden and an explanatory message is
		// shown.
		assertEquals(View.GONE, change.findViewById(R.id.currentPasswordContainer).getVisibility());
		assertEquals(View.VISIBLE, change.findViewById(R.id.changePasswordMessage).getVisibility());
		// A null current password leaves that hidden field untouched.
		fill(change, null, "fresh-pass", "fresh-pass");
		shadowOf(change).clickMenuItem(R.id.action_done);

		TestSupport.waitUntil(change::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		JsonObject user = server.find("users", "u-newstaff");
		// The server password is replaced and the flag that forced the change is removed.
		assertEquals("fresh-pass", user.get("password").getAsString());
		assertFalse(user.has("mustChangePassword"));
		AccountManager accounts = AccountManager.get(change);
		// The device account's stored password is updated too; the first account of the app's type
		// is read.
		assertEquals("fresh-pass", accounts.getPassword(accounts.getAccountsByType(change.getString(R.string.appconfig_account_type))[0]));

		// The screen can't be skipped: backing out of it opens it again.
		shadowOf(signIn).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(signIn).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(signIn).receiveResult(intent, Activity.RESULT_OK, null);
		TestSupport.waitUntil(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// Once the change succeeds, sign-in finishes with OK and a session in org-marathon,
		// although no org was given at sign-in.
		assertEquals("org-marathon", Session.getCurrent().getOrgId());
	}

	@Test
	public void eachFieldIsCheckedInTurn() throws Exception
	{
		ChangePasswordActivity activity = open();
		TextView current = (TextView) activity.findViewById(R.id.currentPasswordErrorText);
		TextView newError = (TextView) activity.findViewById(R.id.newPasswordErrorText);
		TextView confirm = (TextView) activity.findViewById(R.id.confirmNewPasswordErrorText);

		// Each submission fails at the first bad field. The current password is checked against
		// the device account, so "wrong" fails and "old-pass" passes.
		assertError(activity, current, R.string.error_msg_current_password_missing, "", "a", "a");
		assertError(activity, current, R.string.error_msg_current_password_incorrect, "wrong", "a", "a");
		// A new password made only of whitespace counts as missing.
		assertError(activity, newError, R.string.error_msg_new_password_missing, "old-pass", " ", "a");
		assertError(activity, newError, R.string.error_msg_password_must_different, "old-pass", "old-pass", "old-pass");
		// When the new password equals the current one, the new-password field is cleared.
		assertEquals("", ((EditText) activity.findViewById(R.id.newPassword)).getText().toString());
		assertError(activity, confirm, R.string.error_msg_confirm_password_missing, "old-pass", "b", "");
		assertError(activity, confirm, R.string.error_msg_password_not_match, "old-pass", "b", "c");
		// A confirmation that does not match is cleared as well.
		assertEquals("", ((EditText) activity.findViewById(R.id.confirmNewPassword)).getText().toString());
		// Errors from earlier fields are hidden again once those fields pass.
		assertEquals(View.INVISIBLE, current.getVisibility());
		assertEquals(View.INVISIBLE, newError.getVisibility());
	}

	@Test
	public void refusedUpdateIsReportedAndTheScreenStays() throws Exception
	{
		server = TestSupport.startServer();
		final ChangePasswordActivity activity = open();
		// All fields are valid, but the server refuses the unknown session, so the failure
		// snackbar appears, the screen stays and the stored server password is unchanged.
		fill(activity, "old-pass", "b", "b");
		((EditText) activity.findViewById(R.id.confirmNewPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);

		TestSupport.waitUntil(() -> snackbarText(activity) != null);
		assertEquals(activity.getString(R.string.error_msg_update_failure), snackbarText(activity));
		assertFalse(activity.isFinishing());
		assertEquals("staff-pass", server.find("users", "u-staff").get("password").getAsString());
	}

	@Test
	public void missingAccountIsReported() throws Exception
	{
		// The session is set without adding a device account.
		Session.setCurrent(RuntimeEnvironment.getApplication(), new Session("u-staff", "staff@example.com", "Sam Staff", "sid=x"));
		ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		fill(activity, "old-pass", "b", "b");
		((EditText) activity.findViewById(R.id.confirmNewPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// No server is running here, so idling the looper is enough to reach the account-absent
		// message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.error_msg_account_absent), snackbarText(activity));
	}

	/** Opens the screen for a signed-in staff user (whose session the server doesn't know) with an account on the device. */
	private static ChangePasswordActivity open()
	{
		Application app = RuntimeEnvironment.getApplication();
		Session.setCurrent(app, new Session("u-staff", "staff@example.com", "Sam Staff", "sid=unknown"));
		AccountManager.get(app).addAccountExplicitly(new Account("staff@example.com", app.getString(R.string.appconfig_account_type)), "old-pass", null);
		return Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
	}

	private static void fill(Activity activity, String current, String newPassword, String confirm)
	{
		if (current != null)
			((EditText) activity.findViewById(R.id.currentPassword)).setText(current);
		((EditText) activity.findViewById(R.id.newPassword)).setText(newPassword);
		((EditText) activity.findViewById(R.id.confirmNewPassword)).setText(confirm);
	}

	/**
	 * Submits through the done menu item, then expects the given error view to show that exact
	 * message with the activity still open.
	 */
	private static void assertError(Activity activity, TextView error, int msgResId, String current, String newPassword, String confirm)
	{
		fill(activity, current, newPassword, confirm);
		shadowOf(activity).clickMenuItem(R.id.action_done);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(msgResId), error.getText().toString());
		assertFalse(activity.isFinishing());
	}

	/** @return The text of the snackbar the activity shows, or null. */
	private static String snackbarText(Activity activity)
	{
		Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
		// The snackbar is only counted if it belongs to this activity and is showing, because
		// SnackbarManager holds a single current snackbar for the whole app.
		return snackbar != null && snackbar.getContext() == activity && snackbar.isShowing() ? snackbar.getText().toString() : null;
	}
}
