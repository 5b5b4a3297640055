/*
 * Collects an optional current password, a new password and its confirmation, and checks them
 * against the password stored in this device's AccountManager account for the session user. When
 * they pass, it submits an UpdatePasswordRequest through a RoboSpice SpiceManager under a fixed
 * cache key. That key is kept in spiceReqCacheKey and saved across recreation, so onStart can
 * reattach the listener to a still-pending request or read a finished one's result from cache. On
 * success the local account password is updated and the host activity, which must implement
 * OnPasswordChangedListener, is told; on failure an error is shown.
 */
package com.valrenex.tokknox.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.UpdatePasswordRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Guide users to change their passwords.
 */
public class ChangePasswordFragment extends Fragment {

    /**
     * Used both as the log tag and as the prefix of the argument keys below, so changing it
     * changes those keys too.
     */
    public static final String TAG = "ChangePwdFrag";

    /** Callback for Host of this fragment to receive event upon password change. */
    protected interface OnPasswordChangedListener {

        /**
         * Called when password has been successfully changed for current
         * logged in user.
         * @param fragment the fragment instance in which the password change request
         *                 has succeeded
         */
        void onPasswordChanged(ChangePasswordFragment fragment);

    } // OnPasswordChangedListener interface


    /** true if instruction about why changing password is needed should be displayed. */
    private static final String ARGS_KEY_SHOW_INSTRUCTION = TAG + ".showInstruction";

    /** true if current password is required when requesting password change. */
    private static final String ARGS_KEY_REQUIRE_CURRENT_PASSWORD = TAG + ".requireCurrentPassword";

    /**
     * Key under which onSaveInstanceState stores spiceReqCacheKey and onCreate reads it back.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    /**
     * Assigned in onAttach by casting the host activity, so a host that does not implement the
     * interface fails there with a ClassCastException.
     */
    private OnPasswordChangedListener   listener;
    /**
     * The two current-password views stay null when requireCurPwd is false; onDoneButtonClicked
     * only reads them under that same flag.
     */
    private EditText                    currentPasswordField;
    private TextView                    currentPasswordError;
    private EditText                    newPasswordField;
    private TextView                    newPasswordError;
    private EditText                    confirmPasswordField;
    private TextView                    confirmPasswordError;

    private boolean     showInstr;
    /**
     * Defaults to true, the same default onCreate uses when the argument is absent.
     */
    private boolean     requireCurPwd     = true;
    /**
     * One manager per fragment instance, started in onStart and stopped in onStop; requests and
     * cache lookups go through it only while started.
     */
    private SpiceManager                spiceMgr            = new SpiceManager(UserApiService.class);
    /** used to restore request after configuration change */
    private String                      spiceReqCacheKey;
    /** called after Spice request is completed (success or failure) */
    private PendingRequestListener<ApiResponse> spiceReqListener;


    /**
     * Flags go into the arguments bundle rather than fields so they survive the fragment being
     * recreated; onCreate reads them back.
     */
    public static ChangePasswordFragment newInstance(boolean showInstruction,
                                                     boolean requireCurrentPassword) {

        final Bundle args = new Bundle();
        args.putBoolean(ARGS_KEY_SHOW_INSTRUCTION, showInstruction);
        args.putBoolean(ARGS_KEY_REQUIRE_CURRENT_PASSWORD, requireCurrentPassword);
        ChangePasswordFragment frag = new ChangePasswordFragment();
        frag.setArguments(args);
        return  frag;

    } // ChangePasswordFragment#newInstance()


    /**
     * The framework recreates fragments through this no-argument constructor, so setup belongs in
     * newInstance and onCreate.
     */
    public ChangePasswordFragment() {

    } // new ChangePasswordFragment()


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Restoring the key lets onStart pick up a request that was in flight before a
        // configuration change.
        if (null != savedInstanceState) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        Bundle args = getArguments();
        if (null != args) {
            showInstr = args.getBoolean(ARGS_KEY_SHOW_INSTRUCTION);
            requireCurPwd = args.getBoolean(ARGS_KEY_REQUIRE_CURRENT_PASSWORD, true);
        }

        // A single listener handles fresh requests, reattached pending ones and cache lookups
        // alike, since all three report through these callbacks.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestSuccess(ApiResponse result) {

                if (null != result) {
                    if (result.isSucceeded()) {
                        // Clearing the key marks that no request is outstanding, so
                        // onSaveInstanceState stops saving it and onStart stops reattaching.
                        spiceReqCacheKey = null;    // to declare completion

                        // update password in this device's corresponding account.
                        AccountManager acctMgr = AccountManager.get(getActivity());
                        Account me = findMyAccount(acctMgr, getString(R.string.appconfig_account_type));
                        if (null != me) {
                            // The stored password is taken from the field's current text, not from
                            // the request object, so it depends on the field still holding what
                            // was submitted.
                            acctMgr.setPassword(me, newPasswordField.getText().toString());
                        } else {
                            TokKnoxLog.e(TAG, "Account for user %s is gone! Skipped updating its password.",
                                              Session.getCurrent().getUsername());
                        }

                        ProgressUtils.dismissProgressDialog(ChangePasswordFragment.this);
                        listener.onPasswordChanged(ChangePasswordFragment.this);

                    } else {
                        // An unsuccessful response takes the same path as a transport failure,
                        // with a null exception, so no stack trace is printed but the error
                        // message is shown.
                        onRequestFailure(null);
                    } // if succeeded
                } else {
                    // A null result comes from the cache lookup in onRequestNotFound when nothing
                    // was stored under the key.
                    TokKnoxLog.w(TAG,
                                 "Cache key %s found for api request but result not found. Treat as error.",
                                 spiceReqCacheKey);
                    onRequestFailure(null);
                }

            } // ChangePasswordFragment$1#onRequestSuccess()

            @Override
            public void onRequestFailure(SpiceException spiceException) {

                // Cleared first so the failure path also ends tracking, whichever way it was
                // reached.
                spiceReqCacheKey = null;    // to declare completion
                ProgressUtils.dismissProgressDialog(ChangePasswordFragment.this);

                if (null != spiceException) {
                    spiceException.printStackTrace();
                }
                ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);

            } // ChangePasswordFragment.1#onRequestFailure()

            // addListenerIfPending calls this when no request with the key is pending. The cache
            // read reuses this listener, so a stored response goes through onRequestSuccess, and a
            // missing one arrives as null and ends in failure.
            @Override
            public void onRequestNotFound() {
                // request already finished; fetch its result from cache regardless of age
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };

    } // ChangePasswordFragment#onCreate()


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved only while a request is outstanding; a null key writes nothing, and onCreate then
        // reads back null.
        if (null != spiceReqCacheKey) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }

    } // ChangePasswordFragment#onSaveInstanceState()


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        listener = (OnPasswordChangedListener)activity;

    } // ChangePasswordFragment#onAttach()


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up here, so the field references stay valid only while this view
        // exists.
        final View layout = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Message
        layout.findViewById(R.id.changePasswordMessage).setVisibility(showInstr ? View.VISIBLE : View.GONE);

        // Current Password
        if (requireCurPwd) {
            // Only wired up when the current password is required; otherwise its whole container
            // is hidden.
            currentPasswordField = (EditText) layout.findViewById(R.id.currentPassword);
            currentPasswordError = (TextView) layout.findViewById(R.id.currentPasswordErrorText);
        } else {
            layout.findViewById(R.id.currentPasswordContainer).setVisibility(View.GONE);
        }

        // New Password
        newPasswordField   = (EditText)layout.findViewById(R.id.newPassword);
        newPasswordError   = (TextView)layout.findViewById(R.id.newPasswordErrorText);

        // Confirm Password
        confirmPasswordField = (EditText) layout.findViewById(R.id.confirmNewPassword);
        // Lets the keyboard submit from the last field without using the menu.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // && binds tighter than ||, so the test passes for the DONE action, the NEXT
                // action, or an Enter key-down event; for example, an Enter key-up event with an
                // unspecified action id is not handled.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_ACTION_NEXT) ||
                    (null != event) &&
                    (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) &&
                    (KeyEvent.ACTION_DOWN == event.getAction())) {
                    onDoneButtonClicked();
                    handled = true;
                }
                return  handled;

            } // ChangePasswordFragment$2#onEditorAction()
        });
        confirmPasswordError = (TextView) layout.findViewById(R.id.confirmNewPasswordErrorText);

        // Action Bar
        ((ActionBarActivity)getActivity()).setSupportActionBar((Toolbar)layout.findViewById(R.id.appBar));
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return layout;

    } // ChangePasswordFragment#onCreateView()


    @Override
    public void onStart() {

        super.onStart();
        // The manager must be started before addListenerIfPending, or the listener could not be
        // attached to a pending request.
        spiceMgr.start(getActivity());

        if (null != spiceReqCacheKey) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }

    } // ChangePasswordFragment#onStart()


    @Override
    public void onStop() {

        // The manager is stopped before super.onStop(), mirroring the start order in onStart.
        spiceMgr.shouldStop();
        super.onStop();

    } // ChangePasswordFragment#onStop()


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.simple_done, menu);

    } // ChangePasswordFragment#onCreateOptionsMenu()


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass result is ignored; only the done item is reported as handled.
        super.onOptionsItemSelected(item);
        boolean handled = false;

        final int itemId = item.getItemId();
        if (R.id.action_done == itemId) {
            onDoneButtonClicked();
            handled = true;
        }

        return  handled;

    } // ChangePasswordFragment#onOptionsItemSelected()


    /**
     * Checks run in field order and each failure shows its error and returns. Only the first
     * failing field gets a new message, and fields that passed hide theirs with INVISIBLE, which
     * keeps their layout space.
     */
    private void onDoneButtonClicked() {

        final AccountManager acctMgr = AccountManager.get(getActivity());
        Account me = findMyAccount(acctMgr, getString(R.string.appconfig_account_type));
        if (null == me) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_account_absent);
            return;
        }
        // The stored account password is the reference for both the current-password check and the
        // must-differ check, even when the current password is not asked for.
        String currentPassword = acctMgr.getPassword(me);

        if (requireCurPwd) {
            // Check Current Password matching
            final String curPwdFieldText = currentPasswordField.getText().toString();
            if (StringUtils.isBlank(curPwdFieldText)) {
                currentPasswordError.setText(R.string.error_msg_current_password_missing);
                currentPasswordError.setVisibility(View.VISIBLE);
                return;
            } else if (!StringUtils.equals(currentPassword, curPwdFieldText)) {
                currentPasswordError.setText(R.string.error_msg_current_password_incorrect);
                currentPasswordError.setVisibility(View.VISIBLE);
                return;
            }
            currentPasswordError.setVisibility(View.INVISIBLE);
        }

        // Check New Password
        final String newPwdFieldText = newPasswordField.getText().toString();
        // isBlank rejects empty and whitespace-only input, so "   " counts as missing.
        if (StringUtils.isBlank(newPwdFieldText)) {
            newPasswordError.setText(R.string.error_msg_new_password_missing);
            newPasswordError.setVisibility(View.VISIBLE);
            return;
        } else if (StringUtils.equals(newPwdFieldText, currentPassword)) {
            newPasswordError.setText(R.string.error_msg_password_must_different);
            newPasswordError.setVisibility(View.VISIBLE);
            newPasswordField.setText(null);
            return;
        }
        newPasswordError.setVisibility(View.INVISIBLE);

        // Check Password Confirmation.
        final String cfmPwdFieldText = confirmPasswordField.getText().toString();
        if (StringUtils.isBlank(cfmPwdFieldText)) {
            confirmPasswordError.setText(R.string.error_msg_confirm_password_missing);
            confirmPasswordError.setVisibility(View.VISIBLE);
            return;
        } else if (!StringUtils.equals(newPwdFieldText, cfmPwdFieldText)) {
            confirmPasswordError.setText(R.string.error_msg_password_not_match);
            confirmPasswordError.setVisibility(View.VISIBLE);
            confirmPasswordField.setText(null);
            return;
        }
        confirmPasswordError.setVisibility(View.INVISIBLE);

        // ready to submit request
        InputMethodManager imeMgr = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Closes the keyboard before the progress dialog; getView() is assumed non-null here
        // because the method is reached from the view or its menu.
        imeMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_password);

        // With a fixed key only one update request is tracked at a time. Stale data under it is
        // removed first, so a later cache read in onRequestNotFound cannot return an older
        // response.
        spiceReqCacheKey = "UpdatePwd";
        // remove stale data cached under the same key
        Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
        try {
            // Waits at most one second for the removal; a timeout or other exception is printed
            // and the request is sent anyway.
            future.get(1L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ALWAYS_EXPIRED keeps any cached response from being used as the result, so the request
        // always runs.
        spiceMgr.execute(new UpdatePasswordRequest(newPwdFieldText),
                                   spiceReqCacheKey,
                                   DurationInMillis.ALWAYS_EXPIRED,
                                   spiceReqListener);

    } // ChangePasswordFragment#onDoneButtonClicked()


    /**
     * Find the account of the current session user among accounts of given type.
     * @param acctMgr the account manager
     * @param acctType account type
     * @return null if not found
     */
    private static Account findMyAccount(AccountManager acctMgr,
                                         String acctType) {

        // Names are matched case-insensitively and the first match wins; with no accounts of the
        // type, or none matching, null is returned.
        Account[] accounts = acctMgr.getAccountsByType(acctType);
        String myUsername = Session.getCurrent().getUsername();
        Account me = null;
        for (Account acc : accounts) {
            if (StringUtils.equalsIgnoreCase(acc.name, myUsername)) {
                me = acc;
                break;
            }
        }
        return me;

    } // ChangePasswordFragment#findMyAccount()


} // ChangePasswordFragment class
