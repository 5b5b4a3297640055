/*
 * Shows a splash screen with a logo zoom animation while it signs in with the configured guest
 * account through a RoboSpice login request, then launches the activity named by a configuration
 * string and finishes. A non-null spiceReqCacheKey means a login request is in flight. That key
 * and the login start time are saved across recreation, so onStart reattaches to the pending
 * request instead of starting another one. On success the session is stored and the exit waits
 * until the splash has been visible for the configured duration. On failure an indefinite snackbar
 * offers Retry, which calls signIn again.
 */
package com.valrenex.blast;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends ActionBarActivity {
    private static final String TAG = "SplashActivity";
    private static final String STATE_KEY_SPICE_REQ_CACHE_KEY = "StateKey.reqCacheKey";
    private static final String STATE_KEY_LOGIN_START_TIME = "StateKey.loginStart";
	private SpiceManager spiceMgr;
	private PendingRequestListener<Session> loginReqListener;
    private Timer exitTimer;
	/**
	 * Wall-clock time of the latest signIn call, or -1 when none has run; used to work out how
	 * much longer the splash must stay.
	 */
	private long loginStartTime = -1L;
	private View progress;
    /**
     * Cache key of the login request while it is in flight, and null once a result has been
     * handled; onStart uses it to choose between reattaching and signing in anew.
     */
    private String spiceReqCacheKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

        progress = findViewById(R.id.progress);

		// The animation plays only on first creation; after recreation the saved login state is
		// restored instead.
		if (savedInstanceState == null) {
			View logo = findViewById(R.id.logo);
			// The logo starts at twice its size and shrinks to normal over the configured time,
			// accelerating with factor 1.5.
			logo.setScaleX(2);
			logo.setScaleY(2);
			logo.animate().scaleX(1).scaleY(1)
					.setInterpolator(new AccelerateInterpolator(1.5f))
					.setDuration(getResources().getInteger(R.integer.splash_animation_duration_ms)).start();
		} else {
			loginStartTime = savedInstanceState.getLong(STATE_KEY_LOGIN_START_TIME, -1L);
			spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_SPICE_REQ_CACHE_KEY);
		}

		spiceMgr = new SpiceManager(UserApiService.class);
		loginReqListener = new PendingRequestListener<Session>() {
			@Override
			public void onRequestNotFound() {
                // Results arrive at this same listener, so a cached Session goes through
                // onRequestSuccess; ALWAYS_RETURNED accepts it at any age.
                spiceMgr.getFromCache(Session.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
                // With the key cleared, no request counts as pending, so a later onStart signs in
                // again.
                spiceReqCacheKey = null;
				progress.setVisibility(View.INVISIBLE);
				// Indefinite and not swipe-dismissable, so the screen stays until the user taps
				// Retry.
				SnackbarManager.show(Snackbar.with(SplashActivity.this)
						.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
						.swipeToDismiss(false)
						.text(R.string.error_msg_sign_in)
						.actionLabel(R.string.action_retry)
						.actionListener(new ActionClickListener() {
							@Override
							public void onActionClicked(Snackbar snackbar) {
								signIn();
							}
						}), SplashActivity.this);
			}

			@Override
			public void onRequestSuccess(Session session) {
                spiceReqCacheKey = null;
				if (session != null) {
					Session.setCurrent(SplashActivity.this, session);

					progress.setVisibility(View.INVISIBLE);

					// Example: if splash_duration_ms were 3000 and the login took 1200 ms, the
					// exit is scheduled 1800 ms later. A negative elapsed time, or one at or over
					// the duration, exits at once.
					long now = System.currentTimeMillis();
					int splashDurationMs = getResources().getInteger(R.integer.splash_duration_ms);
					long elapsedTime = now - loginStartTime;
					if (elapsedTime < splashDurationMs && elapsedTime >= 0) {
						scheduleExitAction(splashDurationMs - elapsedTime);
					} else {
						exitSplashScreen();
					}
				} else {
					// Nothing was cached for the login, so it is treated as a failure that offers
					// Retry.
					TokKnoxLog.e(TAG, "Unable to find the result of the previous login request!");
					onRequestFailure(null);
				}
			}
		};
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is written only when set, so a restore falls back to the defaults -1 and
        // null.
        if (-1L != loginStartTime) outState.putLong(STATE_KEY_LOGIN_START_TIME, loginStartTime);
        if (spiceReqCacheKey != null) outState.putString(STATE_KEY_SPICE_REQ_CACHE_KEY, spiceReqCacheKey);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The manager must be started before a listener can be attached to its requests.
        spiceMgr.start(this);

        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(Session.class, spiceReqCacheKey, loginReqListener);
        } else {
            signIn();
        }
    }

    @Override
    protected void onStop() {
        spiceMgr.shouldStop();

        // Cancelled so no exit fires while stopped; because a handled success has already cleared
        // the key, the next onStart signs in again.
        if (exitTimer != null) {
            exitTimer.cancel();
            exitTimer = null;
        }

        super.onStop();
    }

    private void signIn() {
        loginStartTime = System.currentTimeMillis();

        progress.setVisibility(View.VISIBLE);

        // Clear the cache
        spiceReqCacheKey = "Login";
        // Drops any Session cached under the fixed key, waiting up to one second; a timeout or
        // error is only printed and the login still runs. ALWAYS_EXPIRED below also keeps execute
        // from returning a cached result.
        Future<?> f = spiceMgr.removeDataFromCache(Session.class, spiceReqCacheKey);
        try {
            f.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Schedule a new Login request
        spiceMgr.execute(
                new LoginRequest(((TokKnoxApplication) getApplication()).getDeviceTokenStore(),
                        getString(R.string.appconfig_guest_account_name),
                        getString(R.string.appconfig_guest_account_password)),
                spiceReqCacheKey,
                DurationInMillis.ALWAYS_EXPIRED,
                loginReqListener);
    }

		/**
		 * Timer runs on its own thread, so the exit is posted to the UI thread. The null check
		 * makes it a no-op if onStop has already cancelled and cleared the timer.
		 */
		private void scheduleExitAction(long timeAfter) {
			exitTimer = new Timer();
			exitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (exitTimer != null) {
								exitSplashScreen();
								exitTimer.cancel();
								exitTimer = null;
							}
						}
					});
				}
			}, timeAfter);
		}

	private void exitSplashScreen() {
		startActivity(ActivityLauncher.createActivityIntentFromResourceString(SplashActivity.this, R.string.appconfig_sign_in_event_activity_class));
		// Finishing removes the splash from the back stack.
		finish();
	}


}
