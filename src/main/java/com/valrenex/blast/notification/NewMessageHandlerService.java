/*
 * Processes the new-message intents that the broadcast receiver forwards. It rechecks the session,
 * then loads the organization named by the intent's org ID extra through a SpiceOrgInfoSource,
 * which is started in onCreate and stopped in onDestroy. The worker thread blocks on a latch until
 * a listener callback reports the organization as loaded or not found. On success it posts a
 * notification titled with the organization's event name, or the app name, that opens a configured
 * activity. The receiver's wake lock is released after both the ignored and the handled paths.
 */
package com.valrenex.blast.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valrenex.blast.R;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

/**
 * Performs background message processing and publishes notifications.
 */
public class NewMessageHandlerService extends IntentService {
    private static final String TAG = "NewMsgHandlerServ";
    /**
     * Holds the cached notification ID; -1 means it has not yet been read from resources.
     */
    private static int NOTIFICATION_ID = -1;

    private OrgInfoSource orgInfoSource;

    /**
     * Created on first use in publishNotification and then shared by all instances.
     */
    private static long[] VIBRATION_PATTERN;

    public NewMessageHandlerService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        orgInfoSource = new SpiceOrgInfoSource(this);
        ((SpiceOrgInfoSource) orgInfoSource).start();
    }

    @Override
    public void onDestroy() {
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Session session = Session.getCurrent();
        if (session == null) {
            // Also checked in the broadcast receiver.
            TokKnoxLog.w(TAG, "No current session, ignored new message broadcast.");
        } else if (session.getOrgId() == null) {
            // Also checked in the broadcast receiver.
            TokKnoxLog.w(TAG, "Current session not signed in to any org, ignored new message broadcast.");
        } else {
            // The message ID is used only in the not-found log line.
            final String msgId = intent.getStringExtra("Extras.messageId");

            // The count of one is released by either the loaded or the not-found callback. The
            // not-in-cache callback leaves it closed, so the wait continues until a later callback
            // counts down.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            OrgInfoSource.OrgInfoSourceListener listener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
                @Override
                public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization organization) {
                    // Get event name and publish notification.
                    String eventName = null;
                    Organization.Extras extras = organization.getExtras();
                    if (extras != null && extras.event != null) {
                        eventName = extras.event.name;
                    }
                    // Falls back to the app name when the extras, the event or its name is missing
                    // or blank.
                    if (StringUtils.isBlank(eventName)) {
                        eventName = getString(R.string.appconfig_app_name);
                    }
                    publishNotification(
                            eventName,
                            getString(R.string.notification_new_message_description),
                            getString(R.string.appconfig_home_activity_class));
                    countDownLatch.countDown();
                }

                @Override
                public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id) {
                    TokKnoxLog.e(TAG, "Organization with ID %s where message with ID %s originated not found!", id, msgId);
                    countDownLatch.countDown();
                }

                @Override
                public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id) {
                    TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", id);
                    // Issues a second load without counting down, so onHandleIntent keeps waiting
                    // for the outcome of this load.
                    orgInfoSource.load(id, false);
                }
            };
            final String organizationId = intent.getStringExtra("Extras.orgId");
            orgInfoSource.addListener(listener);
            try {
                orgInfoSource.load(organizationId, true);

                // Wait for the completion of the asynchronous load.
                countDownLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Removing the listener in finally keeps later loads from calling back into this
                // intent's finished latch.
                orgInfoSource.removeListener(listener);
            }
        }
        // Releases the wake lock that startWakefulService took in the receiver; this runs for
        // ignored intents as well.
        NewMessageBroadcastReceiver.completeWakefulIntent(intent);
    }

    public static int getNotificationId(@NonNull Context context) {
        // The resource is read only once; after that the static value is reused.
        if (-1 == NOTIFICATION_ID) {
            NOTIFICATION_ID = context.getResources().getInteger(R.integer.appconfig_notification_id_new_message);
        }
        return NOTIFICATION_ID;
    }

    private void publishNotification(String title, String desc, String resultActivityClassName) {
        if (null == VIBRATION_PATTERN) {
            // Android reads this as delay and on/off durations: wait 100 ms, vibrate 200 ms, pause
            // 100 ms, vibrate 500 ms.
            VIBRATION_PATTERN = new long[] {100, 200, 100, 500};
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_announcement_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notification_64dp))
                .setContentTitle(title)
                .setContentText(desc)
                .setAutoCancel(true)
                .setVibrate(VIBRATION_PATTERN)
                .setLights(Color.WHITE, 1000, 2000);
        // Notification categories exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_SOCIAL);
        }
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sound is left unset when the device reports no default notification ringtone.
        if (ring != null) {
            mBuilder.setSound(ring);
        }
        if (resultActivityClassName != null) {
            Class<?> resultActivityClass;
            try {
                resultActivityClass = Class.forName(resultActivityClassName);
            } catch (ClassNotFoundException e) {
                TokKnoxLog.e(TAG, "Unrecognized class, exception: %s", e);
                // Returning here drops the whole notification, not just its tap action.
                return;
            }
            Intent resultIntent = new Intent(this, resultActivityClass);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adding the parent stack makes Back from the opened activity move up through its
            // declared parents instead of leaving the app.
            stackBuilder.addParentStack(resultActivityClass);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes it on
            // each publish.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every publish uses the same ID, so a new message replaces the earlier notification
        // instead of adding another.
        mNotifyMgr.notify(getNotificationId(this), mBuilder.build());
    }
}
