/*
 * Runs the account-editing screen for the current session's user: it loads the user, fills in
 * first name, last name and nickname, lets the user pick a new avatar, and sends the changes.
 * onCreate restores saved state and, when no user is loaded yet, builds the users source and its
 * listener. onStart then either reattaches to a pending update request, starts loading the user,
 * or reattaches to a pending photo resize and shows the form. An avatar tap leads through
 * AvatarSourceDialog to onSourceSelected, then the camera or gallery, then onActivityResult, which
 * runs a resize whose listener stores newAvatarUri; onDone checks the names and sends them with
 * that Uri. Request cache keys live in fields and are saved to the bundle so a recreated fragment
 * can pick up results of requests started before it; the host activity must implement
 * OnAccountUpdatedListener.
 */
package com.valrenex.blast.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.blast.R;
import com.valrenex.tokknox.media.robospice.request.ResizePhotoRequest;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.settings.OnAccountUpdatedListener;
import com.valrenex.tokknox.ui.AvatarSourceDialog;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.UpdateMyInfoRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives the user's avatar source choice through onSourceSelected; the dialog is shown with this
 * fragment set as its target.
 */
public class AccountFragment extends Fragment implements AvatarSourceDialog.SourceSelectionListener {
    private static final String TAG = "AccountFragment";

    /**
     * Request codes for startActivityForResult; the third is only used as the dialog's target
     * request code and has no case in onActivityResult.
     */
    private static final int ACTIVITY_REQ_TAKE_PHOTO = 0;
    private static final int ACTIVITY_REQ_CHOOSE_PHOTO = 1;
    private static final int ACTIVITY_REQ_CHOOSE_AVATAR_SOURCE = 2;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_KEY_USER_LOADED = "StateKey.userLoaded";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.reqCacheKey";

    private static final String STATE_KEY_NEW_AVATAR_URI = "StateKey.newAvatarUri";
    private static final String STATE_KEY_PROCESSING_PHOTO_URI = "StateKey.processingPhotoUri";
    private static final String STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY = "StateKey.resizePhotoReqCacheKey";
    private static final String STATE_KEY_DELETE_PROCESSED_PHOTO = "StateKey.delProcessedPhoto";

    /**
     * Child 0 stays shown until the user is loaded and no update is pending; showNext then
     * switches to the input form.
     */
    private ViewSwitcher viewSwitcher;
    private EditText firstName;
    private TextView firstNameError;
    private EditText lastName;
    private TextView lastNameError;
    private EditText nickname;
    private ImageView avatar;

    private OnAccountUpdatedListener onAcctUpdListener;

    private PendingRequestListener<ApiResponse> spiceReqListener;
    /**
     * Two managers: spiceMgr runs the remote update request and localTaskMgr runs the on-device
     * photo resize. Both are started in onStart and stopped in onStop.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private SpiceManager localTaskMgr = new SpiceManager(LocalTaskService.class);

    /**
     * Only created when no user was loaded at onCreate, so it may be null; onStart and onStop
     * check for that.
     */
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;

    /**
     * Resized avatar produced by ResizePhotoRequestListener and sent with the update; null means
     * no new avatar was picked.
     */
    private Uri newAvatarUri;
    /**
     * Camera output file Uri; set before the camera launches and cleared once the resize is done
     * or the camera is cancelled.
     */
    private Uri processingPhotoUri;

    /**
     * Controls whether the Done menu item is visible and whether onStart triggers a load.
     */
    private boolean userLoaded;
    /**
     * Non-null from the moment onDone sends an update until the update succeeds or fails, so
     * onStart knows to reattach.
     */
    private String spiceReqCacheKey;
    /**
     * Non-null while a resize is running; while set, avatar taps are ignored.
     */
    private String resizePhotoReqCacheKey;
    private ResizePhotoRequestListener resizePhotoListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // OnAccountUpdatedListener.
        this.onAcctUpdListener = (OnAccountUpdatedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            userLoaded = savedInstanceState.getBoolean(STATE_KEY_USER_LOADED);
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
            newAvatarUri = savedInstanceState.getParcelable(STATE_KEY_NEW_AVATAR_URI);
            processingPhotoUri = savedInstanceState.getParcelable(STATE_KEY_PROCESSING_PHOTO_URI);
            resizePhotoReqCacheKey = savedInstanceState.getString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY);
            // The resize listener is rebuilt only when a resize was pending at save time, with its
            // saved delete flag, so a camera temp file is still deleted once the result arrives.
            if (resizePhotoReqCacheKey != null) {
                resizePhotoListener = new ResizePhotoRequestListener(
                        savedInstanceState.getBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO)
                );
            }
        }

        // LOAD DATA
        if (!userLoaded) {
            // Built only while no user is loaded; the listener is attached in onStart and detached
            // in onStop.
            usersSource = new SpiceUsersSource(getActivity());
            usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
                @Override
                public void onUserLoaded(UsersSource source, User user) {
                    // Invalidating the menu makes onPrepareOptionsMenu run again, which shows or
                    // hides Done based on userLoaded.
                    userLoaded = true;
                    getActivity().supportInvalidateOptionsMenu();
                    AccountFragment.this.onUserLoaded(user);
                }

                @Override
                public void onUserNotFound(UsersSource source, String userId) {
                    // Hides Done again, so an unknown user cannot be submitted.
                    userLoaded = false;
                    getActivity().supportInvalidateOptionsMenu();
                    AccountFragment.this.onUserNotFound();
                }
            };
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_KEY_USER_LOADED, userLoaded);
        // Keys and Uris are written only when set; on restore a missing entry reads back as null
        // or false, matching the idle state.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
        if (newAvatarUri != null) {
            outState.putParcelable(STATE_KEY_NEW_AVATAR_URI, newAvatarUri);
        }
        if (processingPhotoUri != null) {
            outState.putParcelable(STATE_KEY_PROCESSING_PHOTO_URI, processingPhotoUri);
        }
        if (resizePhotoReqCacheKey != null) {
            outState.putString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY, resizePhotoReqCacheKey);
        }
        if (resizePhotoListener != null) {
            // Saves whether the resize result should delete the camera file, because the listener
            // itself is not kept across recreation.
            outState.putBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO, resizePhotoListener.isDeleteOnDone());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment would never get the Done menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        firstName = (EditText) view.findViewById(R.id.firstName);
        firstNameError = (TextView) view.findViewById(R.id.firstNameErrorText);
        lastName = (EditText) view.findViewById(R.id.lastName);
        lastNameError = (TextView) view.findViewById(R.id.lastNameErrorText);
        nickname = (EditText) view.findViewById(R.id.nickname);
        nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the IME Go or Next action, or on a hardware Enter key-down; returning
                // true consumes the event so focus does not move.
                if (EditorInfo.IME_ACTION_GO == actionId
                        || EditorInfo.IME_ACTION_NEXT == actionId
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    onDone();
                    return true;
                }
                return false;
            }
        });
        avatar = (ImageView) view.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks starting a second resize while one is still running under the same fixed
                // cache key.
                if (resizePhotoReqCacheKey != null) {
                    TokKnoxLog.w(TAG, "Resizing photo in progress. Ignored avatar click.");
                    return;
                }

                AvatarSourceDialog dialog = AvatarSourceDialog.newInstance(AvatarSourceDialog.Type.DEFAULT);
                // The target request code lets the dialog identify this fragment as the receiver
                // of the selection.
                dialog.setTargetFragment(AccountFragment.this, ACTIVITY_REQ_CHOOSE_AVATAR_SOURCE);
                dialog.show(getChildFragmentManager(), "AvatarSourceDialog");
            }
        });

        // After recreation with a resized avatar still unsent, shows that image instead of the
        // current avatar of the session user.
        if (newAvatarUri == null) {
            ThumbnailUtils.loadUserAvatar(
                    getActivity(),
                    Session.getCurrent().getUserId(),
                    avatar
            );
        } else {
            ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatarUri.toString(), avatar);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listener is added before start so a load result is not missed.
        if (usersSource != null) {
            usersSource.addListener(usersSourceListener);
            ((SpiceUsersSource) usersSource).start();
        }
        spiceMgr.start(getActivity());
        localTaskMgr.start(getActivity());

        // Three cases in priority order: an update in flight is reattached, an unloaded user is
        // loaded, otherwise the form is shown and any pending resize is reattached.
        if (spiceReqCacheKey != null) {
            if (spiceReqListener == null) {
                createSpiceRequestListener();
            }
            // When the request is no longer pending, RoboSpice calls onRequestNotFound instead,
            // which falls back to the cached response.
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        } else if (!userLoaded) {
            loadUser();
        } else {
            if (resizePhotoReqCacheKey != null) {
                // Reattaches a resize started before recreation; if it finished meanwhile,
                // onRequestNotFound reads its result from the cache.
                localTaskMgr.addListenerIfPending(Uri.class, resizePhotoReqCacheKey, resizePhotoListener);
            }
            if (viewSwitcher.getDisplayedChild() == 0) {
                // The check prevents showNext from moving past the form, since a ViewSwitcher
                // wraps back to child 0.
                viewSwitcher.showNext(); // Show primary form when user loaded and no update request in progress
            }
        }
    }

    @Override
    public void onStop() {
        // Managers and source are stopped before the superclass call; requests keep running in
        // their services and are picked up again by onStart.
        localTaskMgr.shouldStop();
        spiceMgr.shouldStop();
        if (usersSource != null) {
            ((SpiceUsersSource) usersSource).stop();
            usersSource.removeListener(usersSourceListener);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Set menu items according to states
        menu.findItem(R.id.action_done).setVisible(userLoaded);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only Done is handled here; other items go to the superclass.
        if (R.id.action_done == item.getItemId()) {
            onDone();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQ_TAKE_PHOTO:
                if (Activity.RESULT_OK == resultCode) {
                    // Fixed key shared with the cache clearing in onSourceSelected, so only one
                    // resize result is ever cached.
                    resizePhotoReqCacheKey = "ResizePhoto";
                    // True because the camera wrote to a temp file this fragment created, which
                    // should be removed once resized.
                    resizePhotoListener = new ResizePhotoRequestListener(true);

                    // ALWAYS_EXPIRED makes the request run even if a cached result exists for the
                    // key.
                    localTaskMgr.execute(
                            new ResizePhotoRequest(
                                    getActivity(),
                                    processingPhotoUri,
                                    getResources().getDimensionPixelSize(R.dimen.avatar_large_width)
                            ),
                            resizePhotoReqCacheKey,
                            DurationInMillis.ALWAYS_EXPIRED,
                            resizePhotoListener
                    );
                } else {
                    processingPhotoUri = null; // Reset this URI as it is invalid.
                }
                break;
            case ACTIVITY_REQ_CHOOSE_PHOTO:
                // Gallery content belongs to the user, so its listener is built with deleteOnDone
                // false and the source is never deleted.
                if (Activity.RESULT_OK == resultCode) {
                    resizePhotoReqCacheKey = "ResizePhoto";
                    resizePhotoListener = new ResizePhotoRequestListener(false);

                    // The picked image's Uri comes from the result Intent rather than from
                    // processingPhotoUri.
                    localTaskMgr.execute(
                            new ResizePhotoRequest(
                                    getActivity(),
                                    data.getData(),
                                    getResources().getDimensionPixelSize(R.dimen.avatar_large_width)
                            ),
                            resizePhotoReqCacheKey,
                            DurationInMillis.ALWAYS_EXPIRED,
                            resizePhotoListener
                    );
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSourceSelected(DialogFragment dialog, AvatarSourceDialog.AvatarSource source) {
        switch (source) {
            case CAMERA:
                // The temp file is named by the current time in milliseconds; if no temp directory
                // is available a snackbar is shown instead of launching the camera.
                File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(getActivity());
                File tempFile = tempDir != null ? new File(tempDir, String.valueOf(System.currentTimeMillis())) : null;
                if (tempFile != null) {
                    // Clears any older resize result first, so a cache fallback cannot deliver a
                    // previous photo. It waits up to one second, and a timeout or error is only
                    // printed.
                    Future<?> future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
                    try {
                        future.get(1, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Set before launching so onActivityResult knows which file to resize; it is
                    // also saved across recreation while the camera is open.
                    processingPhotoUri = Uri.fromFile(tempFile);
                    startActivityForResult(
                            new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, processingPhotoUri),
                            ACTIVITY_REQ_TAKE_PHOTO
                    );
                } else {
                    SnackbarManager.show(
                            Snackbar.with(getActivity())
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .text(R.string.error_msg_access_temp_dir)
                                    .actionLabel(R.string.action_dismiss)
                                    .actionColorResource(R.color.color_accent)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),
                            getActivity()
                    );
                }
                break;
            case GALLERY:
                // Same cache clearing as the camera branch, for the same reason.
                Future<?> future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
                try {
                    future.get(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                startActivityForResult(
                        new Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT),
                        ACTIVITY_REQ_CHOOSE_PHOTO
                );
                break;
            default:
                break;
        }
    }

    /**
     * Created lazily once and shared by onDone, which executes the request, and onStart, which
     * reattaches to it.
     */
    private void createSpiceRequestListener() {
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            // ALWAYS_RETURNED returns cached data regardless of age; the result comes back to this
            // same listener, as null if nothing is cached.
            @Override
            public void onRequestNotFound() {
                // Most likely the caller has stopped listening while request was in progress or is finished.
                // Retrieve it from cache as a best-effort to get result back.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Clearing the key stops onStart from reattaching; a retry through onDone sets it
                // again.
                spiceReqCacheKey = null;

                ProgressUtils.dismissProgressDialog(AccountFragment.this);
                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
                SnackbarManager.show(
                        Snackbar.with(getActivity())
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .text(R.string.error_msg_update_failure)
                                .actionLabel(R.string.action_retry)
                                .actionColorResource(R.color.color_accent)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Retry resends using the form's current contents,
                                        // including any edits made after the failure.
                                        onDone();
                                    }
                                }),
                        getActivity()
                );
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                // A null response means nothing was cached for the key, which is a failure too.
                if (response != null && response.isSucceeded()) {
                    // Cleared before notifying the host, so a restart does not reattach to a
                    // finished request.
                    spiceReqCacheKey = null;

                    ProgressUtils.dismissProgressDialog(AccountFragment.this);
                    // What happens after a successful update is left to the host activity.
                    onAcctUpdListener.onAccountUpdated();
                } else {
                    // Non-success responses and cache misses share the failure path, with its
                    // Retry action.
                    onRequestFailure(null);
                }
            }
        };
    }

    /**
     * Relies on usersSource from onCreate, which is created under the same unloaded condition that
     * leads onStart here; the result arrives through usersSourceListener.
     */
    private void loadUser() {
        userLoaded = false;
        usersSource.load(Session.getCurrent().getUserId(), false);
    }

    private void onUserLoaded(User user) {
        // Populate user info
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        nickname.setText(user.getDisplayName());

        // Guards against a second switch, which would wrap back to child 0.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext(); // Display primary view to accept user input
        }
    }

    private void onUserNotFound() {
        // Only a dismiss action is offered; the form stays hidden and Done stays invisible.
        SnackbarManager.show(
                Snackbar.with(getActivity())
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .text(R.string.error_msg_user_not_found)
                        .actionLabel(R.string.action_dismiss)
                        .actionColorResource(R.color.color_accent)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }),
                getActivity()
        );
    }

    /**
     * Builds a User with only the id and the three fields edited here, as the payload for
     * UpdateMyInfoRequest.
     */
    private User createNewInfo(String userId, String firstName, String lastName, String nickname) {
        User u = new User();
        u.setUserId(userId);
        u.setFirstName(firstName);
        u.setLastName(lastName);
        u.setDisplayName(nickname);
        return u;
    }

    /**
     * Checks first name before last name, so at most one error is updated per tap. Example: with
     * both blank, only the first-name error is shown and the last-name error keeps its previous
     * visibility.
     */
    private void onDone() {
        String fn = firstName.getText().toString();
        if (StringUtils.isBlank(fn)) {
            firstNameError.setText(R.string.error_msg_first_name_missing);
            firstNameError.setVisibility(View.VISIBLE);
        } else {
            firstNameError.setVisibility(View.INVISIBLE);

            String ln = lastName.getText().toString();
            if (StringUtils.isBlank(ln)) {
                lastNameError.setText(R.string.error_msg_last_name_missing);
                lastNameError.setVisibility(View.VISIBLE);
            } else {
                lastNameError.setVisibility(View.INVISIBLE);

                // Show progress dialog
                ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_account);

                // Hide soft keypad
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard would otherwise stay over the progress dialog.
                imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);

                // Update remote info
                spiceReqCacheKey = "UpdateMyInfo";
                // Removes any cached response from an earlier run, so a later cache fallback
                // cannot report that old result as this update. It waits up to one second, and
                // errors are only printed.
                Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
                try {
                    future.get(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (spiceReqListener == null) {
                    createSpiceRequestListener();
                }
                // newAvatarUri goes with the names; when it is null, the request carries no new
                // avatar.
                spiceMgr.execute(new UpdateMyInfoRequest(
                                getActivity(),
                                createNewInfo(Session.getCurrent().getUserId(), fn, ln, nickname.getText().toString()),
                                newAvatarUri),
                        spiceReqCacheKey,
                        DurationInMillis.ALWAYS_EXPIRED,
                        spiceReqListener
                );
            }
        }
    }

    /**
     * Receives resize results, either directly or after reattaching; deleteOnDone is true only for
     * camera photos.
     */
    private class ResizePhotoRequestListener implements PendingRequestListener<Uri> {
        private boolean deleteOnDone;

        public ResizePhotoRequestListener(boolean deleteOnDone) {
            this.deleteOnDone = deleteOnDone;
        }

        public boolean isDeleteOnDone() {
            return deleteOnDone;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Clearing the key re-enables avatar taps and keeps onStart from reattaching.
            resizePhotoReqCacheKey = null;

            if (deleteOnDone) {
                // The camera file is removed on failure too, since it will not be used again.
                deleteProcessedPhoto();
            }

            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            SnackbarManager.show(
                    Snackbar.with(getActivity())
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .text(R.string.error_msg_access_temp_dir)
                            .actionLabel(R.string.action_dismiss)
                            .actionColorResource(R.color.color_accent)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }),
                    getActivity()
            );
        }

        @Override
        public void onRequestSuccess(Uri result) {
            // A null Uri can come from the cache fallback when nothing was stored, and it is
            // treated as a failure.
            if (result != null) {
                resizePhotoReqCacheKey = null;

                if (deleteOnDone) {
                    deleteProcessedPhoto();
                }

                // Replaces any earlier pick; the new image is shown at once and only sent when
                // Done is pressed.
                newAvatarUri = result;
                ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatarUri.toString(), avatar);
            } else {
                // This should NOT happen. Anyway, just treat is as an error.
                TokKnoxLog.w(TAG, "Cache key %s found for request but result not found. Treat as error.", resizePhotoReqCacheKey);
                // Sends the null case down the failure path, which also deletes the camera file.
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestNotFound() {
            // Called when the resize finished or was not tracked while detached; the cached Uri or
            // null is delivered to onRequestSuccess.
            localTaskMgr.getFromCache(Uri.class, resizePhotoReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
        }

        /**
         * Expects processingPhotoUri to be set, which holds on the camera path because it is
         * assigned before the camera launches and saved across recreation.
         */
        private void deleteProcessedPhoto() {
            // Currently only delete the processed photo written to a local file.
            if (StringUtils.equalsIgnoreCase(processingPhotoUri.getScheme(), "file")) {
                String path = processingPhotoUri.getPath();
                if (new File(path).delete()) {
                    TokKnoxLog.i(TAG, "Processed photo at %s deleted.", path);
                } else {
                    TokKnoxLog.w(TAG, "Failed to delete processed photo at %s", path);
                }
            } else {
                TokKnoxLog.e(TAG, "Deletion of processed photo is only supported when it is a local file!");
            }

            // Cleared in every case, so the next camera capture starts from a fresh Uri.
            processingPhotoUri = null; // Reset after processed photo handled
        }
    }
}
