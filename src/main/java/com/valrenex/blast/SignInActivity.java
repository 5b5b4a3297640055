/*
 * Runs the email-and-password sign-in flow and reports its outcome to the caller through the
 * activity result. A valid submit logs in directly, or first logs out the existing session and
 * then logs in. A successful login stores the credentials in the system account list and saves the
 * session. It then either forces a password change or loads the user's organizations, and exactly
 * one organization leads to an organization sign-in that finishes with RESULT_OK. The field
 * reqCacheKey names the RoboSpice request in flight and survives recreation. onStart re-attaches
 * the matching listener, which falls back to the cached result once the request has finished.
 */
package com.valrenex.blast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.settings.ChangePasswordActivity;
import com.valrenex.tokknox.settings.ReqPwdResetCodeActivity;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.users.robospice.request.LogOutRequest;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class SignInActivity extends TokKnoxActivity {

    /**
     * These custom codes are 1 to 3, so none of them clashes with RESULT_OK (-1) or
     * RESULT_CANCELED (0), which the caller also receives.
     */
    public static final int RESULT_SIGN_OUT_FAILED = 1;
    public static final int RESULT_SIGN_IN_FAILED = 2;
    public static final int RESULT_SIGN_IN_ORG_FAILED = 3;

    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.reqCacheKey";
    private static final String STATE_KEY_ACTIVITY_RESULT = "StateKey.actResult";

    /**
     * Each key names the cache entry of one request type and also marks which request is
     * outstanding, so onStart can pick the listener to re-attach.
     */
    private static final String REQ_CACHE_KEY_SIGN_OUT = "SignOut";
    private static final String REQ_CACHE_KEY_SIGN_IN = "SignIn";
    private static final String REQ_CACHE_KEY_SIGN_IN_ORG = "SignInOrg";

    /**
     * This is the only request code handled in onActivityResult; any other code is passed to the
     * superclass.
     */
    private static final int REQ_CODE_CHANGE_PASSWORD = 1;   // Request code from startActivityForResult()

    private static final String TAG = "SignInActivity";

    protected EditText emailEditText;
    protected EditText passwordEditText;

    private View emailError;
    private View passwordError;

    /**
     * Null when no request is outstanding; set just before each execute and cleared on failure or
     * on a non-null success.
     */
    private String reqCacheKey;
    private PendingRequestListener<Session> loginReqListener;
    /**
     * Carries the credentials to use once logout completes; null when no logout is in progress,
     * and rebuilt in onStart after recreation.
     */
    private SignOutRequestListener logoutReqListener;
    private PendingRequestListener<Session> signInOrgReqListener;

    /**
     * Bound to UserApiService; started in onStart and stopped in onStop, so requests are only
     * issued while the activity is started.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    
    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    /**
     * The last failure code, returned by onBackPressed; restored from the saved state so a
     * rotation keeps it.
     */
    private int activityResult = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Set up the login form.
        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.requestFocus();
        emailError = findViewById(R.id.emailErrorText);
        passwordError = findViewById(R.id.passwordErrorText);

        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // && binds tighter than ||, so the key checks apply only to the Enter case: GO or
                // NEXT alone submits, while a raw Enter counts only on ACTION_DOWN, which avoids a
                // second submit on key up.
                if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_NEXT ||
                        keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    // Both fields are checked without stopping early, so both error labels update
                    // on one submit; whitespace-only input counts as blank, and INVISIBLE keeps
                    // the label's layout space.
                    boolean isValid = true;
                    String email = emailEditText.getText().toString();
                    if (StringUtils.isBlank(email)) {
                        isValid = false;
                        emailError.setVisibility(View.VISIBLE);
                    } else {
                        emailError.setVisibility(View.INVISIBLE);
                    }

                    String password = passwordEditText.getText().toString();
                    if (StringUtils.isBlank(password)) {
                        isValid = false;
                        passwordError.setVisibility(View.VISIBLE);
                    } else {
                        passwordError.setVisibility(View.INVISIBLE);
                    }

                    if (isValid) {
                        // An existing session must be logged out first; the typed credentials
                        // travel inside the logout listener until that finishes.
                        if (Session.getCurrent() != null) {
                            signOut(email, password);   // Sign out from guest account
                        } else {
                            signIn(email, password);
                        }
                    }
                    // The action is consumed even when validation fails, so the keyboard's default
                    // action does not also run; unrelated actions return false.
                    return true;
                }
                return false;
            }
        });

        // Setup event listener for login request
        loginReqListener = new PendingRequestListener<Session>() {

            /*
             * Called when there is no pending request in progress.
             */
            @Override
            public void onRequestNotFound() {
                // Reached when onStart finds no pending request, meaning it may have finished
                // while the activity was stopped. ALWAYS_RETURNED accepts a cached result of any
                // age; a missing entry arrives as a null result, which onRequestSuccess turns into
                // a failure.
                spiceMgr.getFromCache(Session.class, reqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }

            /*
             * Called to indicate that the request failed in a non-recoverable
             * manner.
             * @param spiceException contains information about the error that
             * caused the request to fail.
             */
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Cleared before reporting, so a later onStart does not re-attach to a request
                // that is already settled.
                reqCacheKey = null;

                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
                onSignInFailed();
            }

            /*
             * Called to indicate the a request result is now available.
             * @param result the result of the latest fetched request
             */
            @Override
            public void onRequestSuccess(Session result) {
                // Only a non-null session counts as success; a null one comes from an empty cache
                // read and is routed to the failure path.
                if (result != null) {
                    reqCacheKey = null;
                    onSignInSucceeded(result);
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", reqCacheKey);
                    onRequestFailure(null);
                }
            }

        };

        // Follows the same pattern as the login listener for the organization step, but a failure
        // finishes the activity rather than showing a snackbar.
        signInOrgReqListener = new PendingRequestListener<Session>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                reqCacheKey = null;

                if (spiceException != null) {
                    spiceException.printStackTrace();
                }

                onSignInOrgFailed();
            }

            @Override
            public void onRequestSuccess(Session session) {
                if (session != null) {
                    reqCacheKey = null;
                    onSignInOrgSucceeded(session);
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", reqCacheKey);
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                spiceMgr.getFromCache(Session.class, reqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };

        orgInfoSource = new SpiceOrgInfoSource(this);
        // Exactly one organization is signed into automatically; for example, zero or two
        // organizations both end in onSignInOrgFailed, finishing with result code 3.
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source, @NonNull OrganizationList organizations) {
                if (1 == organizations.size()) {
                    signInOrg(organizations.get(0).getId());
                } else {
                    onSignInOrgFailed();
                }
            }

            @Override
            public void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception exception) {

                if (exception != null) {
                    exception.printStackTrace();
                }

                onSignInOrgFailed();
            }
        };

        // A missing key restores reqCacheKey as null, and a missing result restores
        // RESULT_CANCELED.
        if (savedInstanceState != null) {
            reqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
            activityResult = savedInstanceState.getInt(STATE_KEY_ACTIVITY_RESULT, RESULT_CANCELED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered before the source starts. The cast relies on the
        // SpiceOrgInfoSource created in onCreate.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
        spiceMgr.start(this);

        // StringUtils.equals is null-safe, so a null reqCacheKey matches no branch and nothing is
        // re-attached.
        if (StringUtils.equals(reqCacheKey, REQ_CACHE_KEY_SIGN_OUT)) {
            // Re-attach listener to the same pending request to listen to its result.
            if (logoutReqListener == null) {
                // The listener is not saved with the instance state, so after recreation its
                // credentials are rebuilt from the current field contents.
                logoutReqListener = new SignOutRequestListener(emailEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
            // The result type must match the one used when the request was executed, or the
            // pending request would not be found.
            spiceMgr.addListenerIfPending(ApiResponse.class, reqCacheKey, logoutReqListener);
        } else if (StringUtils.equals(reqCacheKey, REQ_CACHE_KEY_SIGN_IN_ORG)) {
            spiceMgr.addListenerIfPending(Session.class, reqCacheKey, signInOrgReqListener);
        } else if (StringUtils.equals(reqCacheKey, REQ_CACHE_KEY_SIGN_IN)) {
            spiceMgr.addListenerIfPending(Session.class, reqCacheKey, loginReqListener);
        }
    }

    @Override
    protected void onStop() {
        // Stopping detaches the listeners; onStart re-attaches them using reqCacheKey.
        spiceMgr.shouldStop();

        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is saved only while a request is outstanding; its absence restores as null.
        if (reqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, reqCacheKey);
        }
        outState.putInt(STATE_KEY_ACTIVITY_RESULT, activityResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQ_CODE_CHANGE_PASSWORD:
                // On success, the password-change flag is cleared and saved, then the flow
                // continues with organization loading as after a normal login. Any other result
                // reopens the change-password screen, so the step cannot be skipped.
                if (RESULT_OK == resultCode) {
                    // Load organization
                    Session session = Session.getCurrent();
                    session.setRequiredToChangePassword(false);
                    Session.setCurrent(this, session);
                    orgInfoSource.loadBelongingOrganizations();
                } else {
                    // Ask user to change his/her password again.
                    startChangePasswordActivity();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Hands back the last recorded failure, or RESULT_CANCELED if nothing failed.
        setResult(activityResult);
        super.onBackPressed();
    }

    public void onForgotPwdButtonClicked(View v) {
        Intent i = new Intent(this, ReqPwdResetCodeActivity.class);

        // Pass user email to ReqPwdResetCodeActivity (if any)
        String email = emailEditText.getText().toString();
        // An empty email is not passed on, so the reset screen receives no extra in that case.
        if (!TextUtils.isEmpty(email)) {
            i.putExtra("IntentKey.email", email);
        }

        startActivity(i);
    }

    /**
     * Sign out from guest account, then sign in with the given credentials.
     */
    private void signOut(String username, String password) {
        // Hides any earlier error snackbar, which has an indefinite duration, before a new
        // attempt.
        Snackbar currSnackbar = SnackbarManager.getCurrentSnackbar();
        if (currSnackbar != null) {
            currSnackbar.dismiss();
        }

        ProgressUtils.showProgressDialog(this, R.string.progress_msg_sign_out_guest);

        reqCacheKey = REQ_CACHE_KEY_SIGN_OUT;
        // The previous result stored under this key is removed first; otherwise a recovery through
        // onRequestNotFound could return an earlier attempt's result. The wait is capped at one
        // second, and a timeout or other error is only printed.
        Future<?> task = spiceMgr.removeDataFromCache(ApiResponse.class, reqCacheKey);
        try {
            task.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh listener is created for each attempt, holding the credentials for the login that
        // follows.
        logoutReqListener = new SignOutRequestListener(username, password);
        // ALWAYS_EXPIRED never serves a cached result, so the logout always goes to the network
        // while its result is still stored under the key.
        spiceMgr.execute(new LogOutRequest(((TokKnoxApplication) getApplication()).getDeviceTokenStore()),
                reqCacheKey, DurationInMillis.ALWAYS_EXPIRED, logoutReqListener);
    }

    /**
     * Clear current session and sign in the pending user.
     */
    private void onSignOutSucceeded() {
        // The current session is cleared before logging in. The username is read from the listener
        // before the listener is nulled.
        Session.setCurrent(this, null);
        TokKnoxLog.i(TAG, "Sign out of guest account succeeded. Start signing in user %s ...", logoutReqListener.getUsername());
        signIn(logoutReqListener.getUsername(), logoutReqListener.getPassword());
        logoutReqListener = null;
    }

    private void onSignOutFailed() {
        // After a failed logout the login is not attempted, and the dialog is dismissed here.
        ProgressUtils.dismissProgressDialog(this);

        logoutReqListener = null;

        SnackbarManager.show(Snackbar.with(this).duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .text(R.string.error_msg_sign_out_guest)
                .actionLabel(R.string.action_dismiss)
                .actionColorResource(R.color.color_accent)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        snackbar.dismiss();
                    }
                }), this);

        activityResult = RESULT_SIGN_OUT_FAILED;
    }

    private void signIn(String email, String password) {
        Snackbar currSnackbar = SnackbarManager.getCurrentSnackbar();
        if (currSnackbar != null) {
            currSnackbar.dismiss();
        }

        // This dialog stays open through login, password change and organization sign-in. It is
        // dismissed only in onSignInFailed, onSignInOrgSucceeded or onSignInOrgFailed.
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_sign_in);

        reqCacheKey = REQ_CACHE_KEY_SIGN_IN;
        Future<?> task = spiceMgr.removeDataFromCache(Session.class, reqCacheKey);
        try {
            task.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        spiceMgr.execute(new LoginRequest(((TokKnoxApplication) getApplication()).getDeviceTokenStore(), email,
                password), reqCacheKey, DurationInMillis.ALWAYS_EXPIRED, loginReqListener);
    }

    private void onSignInSucceeded(Session session) {
        AccountManager acctMgr = AccountManager.get(this);

        Account acct = null;

        // Account names are compared with the session username ignoring case; the first match
        // wins.
        Account[] accounts = acctMgr.getAccountsByType(getString(R.string.appconfig_account_type));

        for (Account account : accounts) {
            if (StringUtils.equalsIgnoreCase(account.name, session.getUsername())) {
                acct = account;
                break;
            }
        }

        // Update the existing account or create a new one
        if (acct != null) {
            // The stored password comes from the field, not from the session.
            acctMgr.setPassword(acct, passwordEditText.getText().toString());
            TokKnoxLog.i(TAG, "Password of account %s updated.", acct.name);
        } else {
            Account newAcct = new Account(session.getUsername(), getString(R.string.appconfig_account_type));

            // A false return from addAccountExplicitly is only logged; the sign-in flow continues
            // either way.
            if (acctMgr.addAccountExplicitly(newAcct, passwordEditText.getText().toString(), null)) {
                TokKnoxLog.i(TAG, "New account created for user %s.", newAcct.name);
            } else {
                TokKnoxLog.w(TAG, "Failed to create account for user %s!", newAcct.name);
            }
        }

        // Save user session
        Session.setCurrent(this, session);

        // A required password change is handled before organizations are loaded; onActivityResult
        // resumes the flow afterward.
        if (session.isRequiredToChangePassword()) {
            startChangePasswordActivity();
        } else {
            orgInfoSource.loadBelongingOrganizations();
        }
    }

    private void onSignInFailed() {
        ProgressUtils.dismissProgressDialog(this);

        SnackbarManager.show(Snackbar.with(this).duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .text(R.string.error_msg_sign_in)
                .actionLabel(R.string.action_dismiss)
                .actionColorResource(R.color.color_accent)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        snackbar.dismiss();
                    }
                }), this);

        // Sets the code reported on back press; the activity stays open so the user can retry.
        activityResult = RESULT_SIGN_IN_FAILED;
    }

    /**
     * No progress dialog is shown here because the one opened in signIn is still visible.
     */
    private void signInOrg(String orgId) {

        reqCacheKey = REQ_CACHE_KEY_SIGN_IN_ORG;
        Future<?> task = spiceMgr.removeDataFromCache(Session.class, reqCacheKey);
        try {
            task.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As with login, the old cached entry is removed first and ALWAYS_EXPIRED forces a network
        // call.
        spiceMgr.execute(new SignInOrgRequest(orgId), reqCacheKey, DurationInMillis.ALWAYS_EXPIRED, signInOrgReqListener);
    }

    private void onSignInOrgSucceeded(Session session) {
        ProgressUtils.dismissProgressDialog(this);

        Session.setCurrent(this, session);

        // The label combines name and id, for example "Acme (42)".
        recordAnalyticsEvent("account", "signInOrSwitchToOrg", String.format("%s (%s)", session.getOrgName(), session.getOrgId()));

        setResult(RESULT_OK);
        finish();
    }

    private void onSignInOrgFailed() {
        ProgressUtils.dismissProgressDialog(this);

        // Any organization failure ends the screen, unlike login failures, which keep it open.
        setResult(RESULT_SIGN_IN_ORG_FAILED);
        finish();
    }

    private void startChangePasswordActivity() {
        // The extras ask the password screen to show its message and not to require the current
        // password.
        startActivityForResult(new Intent(this, ChangePasswordActivity.class)
                        .putExtra("Extras.showMessage", true)
                        .putExtra("Extras.requireCurrentPassword", false),
                REQ_CODE_CHANGE_PASSWORD);
    }

    /**
     * Listens for the logout result and keeps the credentials for the login that follows it.
     * Success requires a non-null response whose isSucceeded is true.
     */
    private class SignOutRequestListener implements PendingRequestListener<ApiResponse> {

        private String username;
        private String password;

        public SignOutRequestListener(@NonNull String username, @NonNull String password) {
            this.username = username;
            this.password = password;
        }

        @NonNull
        public String getUsername() {
            return username;
        }

        @NonNull
        public String getPassword() {
            return password;
        }

        /*
         * Called when there is no pending request in progress.
         */
        @Override
        public void onRequestNotFound() {
            // Recovers a logout that finished while the activity was stopped by reading its cached
            // response; a missing entry arrives as null.
            spiceMgr.getFromCache(ApiResponse.class, reqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
        }

        /*
         * Called to indicate that the request failed in a non-recoverable
         * manner.
         * @param spiceException contains information about the error that
         * caused the request to fail.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            reqCacheKey = null;

            if (spiceException != null) {
                spiceException.printStackTrace();
            }

            onSignOutFailed();
        }

        /*
         * Called to indicate the a request result is now available.
         * @param result the result of the latest fetched request
         */
        @Override
        public void onRequestSuccess(ApiResponse result) {

            if (result != null) {
                // A response that reports no success takes the same path as a transport failure,
                // which clears reqCacheKey and shows the sign-out error.
                if (result.isSucceeded()) {
                    onSignOutSucceeded();
                } else {
                    onRequestFailure(null);
                }
            } else {
                TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", reqCacheKey);
                onRequestFailure(null);
            }
        }
    }
}
