/*
 * Robolectric tests that show each of the app's common dialog fragments inside a bare
 * FragmentActivity, check the text each displays, press a button or list item, and compare what
 * the activity's listener methods were told. Host appends one string per callback to choices, and
 * each test compares that whole list at the end. Because each test shows several dialogs in turn
 * in the same activity, the expected list follows the order the dialogs are shown and clicked.
 * show() and click() both drain the main looper so that the fragment transaction and the click
 * handling have run before the next assertion.
 */
package com.valrenex.tokknox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valrenex.tokknox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogsTest
{
	/** A caller of the core hosting the dialogs: it notes each choice reported to it. */
	public static class Host extends FragmentActivity implements AlertDialogFragment.OnClickListener,
			SimpleErrorDialog.DismissalListener, ConfirmSignOutDialog.DecisionListener, AvatarSourceDialog.SourceSelectionListener
	{
		/**
		 * One entry per listener call, in call order. Tests assert the whole list, so any extra or
		 * missing callback fails them, not just a wrong one.
		 */
		final List<String> choices = new ArrayList<>();

		@Override
		public void onClick(AlertDialogFragment dlg, int whichBtn)
		{
			choices.add("alert " + whichBtn);
		}

		@Override
		public void onDismiss(DialogFragment dlg)
		{
			choices.add("error dismissed");
		}

		@Override
		public void onSwitchOrganization(ConfirmSignOutDialog dlg)
		{
			choices.add("switch");
		}

		@Override
		public void onSettings(ConfirmSignOutDialog dlg)
		{
			choices.add("settings");
		}

		@Override
		public void onSignOut(ConfirmSignOutDialog dlg)
		{
			choices.add("sign out");
		}

		@Override
		public void onSourceSelected(DialogFragment dlg, AvatarSourceDialog.AvatarSource source)
		{
			choices.add("source " + source);
		}
	}

	private Host host;

	@Before
	public void setUp()
	{
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	private AlertDialog show(DialogFragment dialog)
	{
		// DialogFragment.show only commits a fragment transaction; idling the main looper runs it,
		// so the dialog exists when getLatestDialog is read.
		dialog.show(host.getSupportFragmentManager(), "dialog");
		shadowOf(Looper.getMainLooper()).idle();
		// The most recently shown dialog is cast, so this helper only fits fragments whose dialog
		// is an android.app.AlertDialog; any other kind throws ClassCastException here.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, int which)
	{
		// The click's consequences may be posted to the main looper, so it is idled before the
		// caller inspects choices.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsShowTheirTextAndReportTheChoice()
	{
		AlertDialog alert = show(AlertDialogFragment.newInstance(R.string.dialog_sign_out_title, R.string.dialog_network_error_message,
				android.R.string.ok, -1, android.R.string.cancel));
		assertEquals(host.getString(R.string.dialog_network_error_message), shadowOf(alert).getMessage().toString());
		// DialogInterface.BUTTON_NEGATIVE is -2, so this click is expected to add "alert -2", the
		// first entry asserted at the end.
		click(alert, DialogInterface.BUTTON_NEGATIVE);

		AlertDialog error = show(SimpleErrorDialog.newInstance("Upload failed"));
		assertEquals(host.getString(R.string.dialog_simple_error_title), shadowOf(error).getTitle().toString());
		assertEquals("Upload failed", shadowOf(error).getMessage().toString());
		assertEquals(host.getString(R.string.dialog_simple_error_positive_button), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(error, DialogInterface.BUTTON_POSITIVE);

		// A null title falls back to dialog_sign_out_title, as asserted next. Passing true gives
		// the full dialog_sign_out_choices array as the item list; the second test passes false
		// and gets only 2 items.
		AlertDialog signOut = show(ConfirmSignOutDialog.newInstance(null, true));
		assertEquals(host.getString(R.string.dialog_sign_out_title), shadowOf(signOut).getTitle().toString());
		assertEquals(Arrays.asList(host.getResources().getStringArray(R.array.dialog_sign_out_choices)), Arrays.asList(shadowOf(signOut).getItems()));
		// Item 2, the third entry of the array, reports onSettings, which is why "settings" is the
		// last expected choice.
		shadowOf(signOut).clickOnItem(2);

		AlertDialog network = show(new NetworkErrorDialogFragment());
		assertEquals(host.getString(R.string.dialog_network_error_title), shadowOf(network).getTitle().toString());
		// The network dialog reports nothing to the host: the expected list below holds no entry
		// for this click.
		click(network, DialogInterface.BUTTON_POSITIVE);

		// Three dialogs report, in the order they were clicked; the network dialog adds nothing.
		assertEquals(Arrays.asList("alert " + DialogInterface.BUTTON_NEGATIVE, "error dismissed", "settings"), host.choices);
	}

	@Test
	public void signOutOffersSettingsOnlyWhenAskedAndNetworkErrorOnlyWithASettingsApp()
	{
		AlertDialog signOut = show(ConfirmSignOutDialog.newInstance("Leave City Expo?", false));
		assertEquals("Leave City Expo?", shadowOf(signOut).getTitle().toString());
		// With false the settings entry is left out, leaving two items, and item 1 of those
		// reports onSignOut.
		assertEquals(2, shadowOf(signOut).getItems().length);
		shadowOf(signOut).clickOnItem(1);
		assertEquals(Arrays.asList("sign out"), host.choices);

		AlertDialog withoutSettingsApp = show(new NetworkErrorDialogFragment());
		assertEquals(host.getString(android.R.string.ok), withoutSettingsApp.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(withoutSettingsApp, DialogInterface.BUTTON_POSITIVE);
		// With nothing registered to resolve Settings.ACTION_SETTINGS, the positive button carries
		// android's ok label and starts no activity.
		assertNull(shadowOf(host).getNextStartedActivity());

		ResolveInfo settingsApp = new ResolveInfo();
		settingsApp.activityInfo = new ActivityInfo();
		settingsApp.activityInfo.packageName = "com.android.settings";
		settingsApp.activityInfo.name = "Settings";
		// Registering a ResolveInfo for exactly the ACTION_SETTINGS intent lets the shadow package
		// manager resolve it. After that, a newly shown network dialog's positive button starts an
		// intent with that action.
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settingsApp);
		AlertDialog network = show(new NetworkErrorDialogFragment());
		click(network, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
	}

	@Test
	public void leavesOutAZeroButtonAndActsAsTheAvatarChoiceReads()
	{
		// The arguments here are -1 for the title and the last button and 0 for the fourth; the
		// assertion shows that a 0 there leaves the neutral button GONE.
		AlertDialog alert = show(AlertDialogFragment.newInstance(-1, R.string.dialog_network_error_message, android.R.string.ok, 0, -1));
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		// No camera here: the choices are a generated avatar and the gallery.
		AlertDialog avatar = show(AvatarSourceDialog.newInstance(AvatarSourceDialog.Type.WITH_AUTO_GENERATION));
		// Item 1 reads "Gallery", and clicking it reaches onSourceSelected with GALLERY, recorded
		// as "source GALLERY".
		assertEquals("Gallery", shadowOf(avatar).getItems()[1].toString());
		shadowOf(avatar).clickOnItem(1);
		assertEquals(Arrays.asList("source GALLERY"), host.choices);
	}
}
