/*
 * Shows and hides a single modal, uncancelable progress dialog per fragment manager, and shows
 * snackbars for errors and results. The public show and dismiss overloads only resolve a
 * FragmentManager and a message string, then hand them to the private helpers, which find the
 * dialog by the fixed tag TAG_PROGRESS. The message travels in the dialog's arguments for
 * ProgressDialogFragment to read when it builds its dialog. Snackbars go through SnackbarManager:
 * errors use the error colour; a plain error stays long, an error with an action stays until
 * dismissed, and a result stays briefly.
 */
package com.valrenex.tokknox.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.valrenex.tokknox.R;

/**
 * Shows a modal progress dialog while work runs, and errors and results as snackbars.
 */
public class ProgressUtils
{
	/**
	 * This tag is the only link between show and dismiss, and it also keeps a second show from
	 * adding another dialog.
	 */
	private static final String TAG_PROGRESS = "ProgressUtils.progress";
	private static final String ARG_MESSAGE = "ProgressUtils.message";

	private ProgressUtils()
	{
	}

	public static void showProgressDialog(Fragment fragment, int msgResId)
	{
		showProgressDialog(fragment.getFragmentManager(), fragment.getString(msgResId));
	}

	public static void showProgressDialog(FragmentActivity activity, int msgResId)
	{
		showProgressDialog(activity.getSupportFragmentManager(), activity.getString(msgResId));
	}

	public static void dismissProgressDialog(Fragment fragment)
	{
		dismissProgressDialog(fragment.getFragmentManager());
	}

	public static void dismissProgressDialog(FragmentActivity activity)
	{
		dismissProgressDialog(activity.getSupportFragmentManager());
	}

	public static void showError(Activity activity, int msgResId)
	{
		showError(activity, activity.getString(msgResId));
	}

	public static void showError(Activity activity, String message)
	{
		SnackbarManager.show(Snackbar.with(activity)
				.text(message)
				.colorResource(R.color.snackbar_error)
				.duration(Snackbar.SnackbarDuration.LENGTH_LONG), activity);
	}

	public static void showError(Activity activity, int msgResId, int actionLabelResId, ActionClickListener listener)
	{
		SnackbarManager.show(Snackbar.with(activity)
				.text(msgResId)
				.colorResource(R.color.snackbar_error)
				.actionLabel(actionLabelResId)
				.actionListener(listener)
				.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE), activity);
	}

	public static void showResult(Activity activity, int msgResId)
	{
		SnackbarManager.show(Snackbar.with(activity)
				.text(msgResId)
				.duration(Snackbar.SnackbarDuration.LENGTH_SHORT), activity);
	}

	public static void dismissCurrentSnackbar()
	{
		SnackbarManager.dismiss();
	}

	private static void showProgressDialog(FragmentManager fm, String message)
	{
		// A null manager, as a detached fragment gives, skips showing. So does a dialog already
		// present under the tag, which keeps repeated calls from stacking dialogs.
		if (fm == null || fm.findFragmentByTag(TAG_PROGRESS) != null)
			return;
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		dialog.setArguments(args);
		dialog.setCancelable(false);
		// commitAllowingStateLoss lets this run even after the activity's state is saved. The add
		// is not executed at once, which is why dismiss flushes pending transactions first.
		fm.beginTransaction().add(dialog, TAG_PROGRESS).commitAllowingStateLoss();
	}

	private static void dismissProgressDialog(FragmentManager fm)
	{
		if (fm == null)
			return;
		// Executes a still-pending add from showProgressDialog, so that a show followed at once by
		// a dismiss finds the dialog instead of leaving it on screen.
		fm.executePendingTransactions();
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG_PROGRESS);
		if (dialog != null)
			dialog.dismissAllowingStateLoss();
	}

	public static class ProgressDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			// Reading the message from the arguments rather than a field keeps it when the
			// framework recreates the fragment.
			dialog.setMessage(getArguments().getString(ARG_MESSAGE));
			return dialog;
		}
	}
}
