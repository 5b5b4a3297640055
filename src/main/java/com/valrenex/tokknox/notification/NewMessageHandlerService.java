package com.valrenex.tokknox.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.location.MessageProtocol;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the notification for an incoming message on a worker thread. Every exit path has to call
 * completeWakefulIntent so the wake lock held by the receiver is released.
 */
public class NewMessageHandlerService extends IntentService {

    private static final String TAG = "NewMsgHandlerServ";

    public static final int NOTIFICATION_ID = 8000;// An arbitrary ID

    private static long[] VIBRATION_PATTERN;

    private UsersSource usersSource;

    public NewMessageHandlerService() {
        super(TAG);// Set the name for worker thread
    }

    @Override public void onCreate() {
        super.onCreate();
        // Started here and stopped in onDestroy, so the source stays up across all the intents
        // handled while the service lives.
        usersSource = new SpiceUsersSource(this);
        ((SpiceUsersSource) usersSource).start();
    }

    @Override public void onDestroy() {
        ((SpiceUsersSource) usersSource).stop();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Session session = Session.getCurrent();
        // With no signed-in org, nothing is shown, but the wake lock is still released.
        if (session == null || session.getOrgId() == null) {
            TokKnoxLog.w(TAG, "Why do I receive new message intent when there is no signed-in org?");
            NewMessageBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        // The pattern alternates delay and vibrate lengths in milliseconds, starting with a delay.
        // It is set up once per process and shared by all notifications.
        if (VIBRATION_PATTERN == null) {
            VIBRATION_PATTERN = new long[] { 100, 200, 100, 500 };
        }

        String orgId = intent.getStringExtra(NewMessageBroadcast.EXTRA_ORG_ID);
        // A message for any other org gets only a generic notification, with no sender lookup and
        // no message text.
        if (!StringUtils.equals(orgId, session.getOrgId())) {
            // Prompt the user that a new message has arrived on another org
            publishNotification(R.drawable.ic_stat_notify_msg_received,
                    getString(R.string.appconfig_app_name),
                    getString(R.string.notification_message_on_another_org),
                    getString(R.string.appconfig_home_activity_class));

            // Release the wake lock held by the broadcast receiver
            NewMessageBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        // Show a custom notification for alert messages and messages sent to the video or document groups
        String recipientId = intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_RECIPIENT_ID);
        final int smallIconResId;
        final String content;
        final String resultIntentClass;
        // An alert takes priority over the video or document group check, even when the recipient
        // is one of those groups.
        if (StringUtils.equals(intent.getStringExtra(NewMessageBroadcast.EXTRA_MESSAGE_FEATURE),
                "alert")) {
            smallIconResId = R.drawable.ic_stat_notify_alert_msg_received;
            content = getString(R.string.notification_alert_message_received_text);
            resultIntentClass =
                    getString(R.string.appconfig_notification_alert_message_received_result_intent_class);

        } else if (StringUtils.equals(session.getVideoGroupId(), recipientId)
                || StringUtils.equals(session.getDocumentGroupId(), recipientId)) {
            smallIconResId = R.drawable.ic_stat_notify_gallery_msg_received;
            content = getString(R.string.notification_gallery_message_received_text);
            resultIntentClass =
                    getString(R.string.appconfig_notification_gallery_message_received_result_intent_class);

        } else {
            smallIconResId = R.drawable.ic_stat_notify_msg_received;
            resultIntentClass =
                    getString(R.string.appconfig_notification_message_received_result_intent_class);

            // Find out the first line of text of the msg as the notification message
            Message newMsg = new Gson().fromJson(intent.getStringExtra(NewMessageBroadcast.EXTRA_MESSAGE),
                    Message.class);
            String textMsg = null;
            // Uses the first text attachment that is neither a location message nor blank;
            // otherwise the generic text is shown.
            for (Attachment att : newMsg.getAttachments()) {
                if (!StringUtils.equalsIgnoreCase("text", att.getType())) {
                    continue;
                }
                String text = att.getText();
                if (MessageProtocol.isLocationMessage(text) || StringUtils.isBlank(text)) {
                    continue;
                }
                textMsg = text;
                break;
            }
            if (textMsg != null) {
                content = textMsg;
            } else {
                content = getString(R.string.notification_message_received_text);
            }
        }

        // Prompt the user that a new message has arrived. Since we need to load the user info for
        // the notification title, wait until the sender has been loaded.
        final CountDownLatch latch = new CountDownLatch(1);// We only need 1 count
        // The title needs the sender's name, so the worker thread blocks until the user lookup
        // finishes either way.
        final String senderId = intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_SENDER_ID);

        UsersSource.UsersSourceListener usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUserLoaded(UsersSource source, User user) {
                // Nothing is posted when the sender isn't found; the latch is still released so
                // the wait ends.
                publishNotification(smallIconResId, UserFormatter.formatName(user), content, resultIntentClass);
                latch.countDown();// Release the waiting lock
            }

            @Override
            public void onUserNotFound(UsersSource source, String userId) {
                TokKnoxLog.e(TAG,
                        "Sender (ID: %s) of message with ID %s is not found!", senderId,
                        intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_ID));
                latch.countDown();// Release the waiting lock
            }
        };
        try {
            usersSource.addListener(usersSourceListener);
            usersSource.load(senderId);
            // Waits with no timeout: if the source never calls either callback, this thread blocks
            // and the wake lock is never released.
            latch.await();// Wait until the request is completed
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removed even after an exception, so a listener from an earlier intent can't post again
        // on a later load.
        usersSource.removeListener(usersSourceListener);

        // Release the wake lock held by the broadcast receiver
        NewMessageBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * All notifications share NOTIFICATION_ID, so each one replaces the one before.
     */
    private void publishNotification(int smallIconResId,
                                     String title,
                                     String content,
                                     String resultIntentClass) {
        // Get the default instances that will help to create and publish the notification
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);

        // Set the notification content
        notifBuilder.setSmallIcon(smallIconResId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.logo_notification_64dp))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)// So the notification will disappear when clicked on
                .setVibrate(VIBRATION_PATTERN);

        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (ringtone != null) {
            notifBuilder.setSound(ringtone);
        }

        // For the notification to take the user to the Home activity (or whatever specified by the
        // result intent), create a resulting Intent
        if (resultIntentClass != null) {
            Class<?> clazz;
            try {
                // The class name comes from string resources. If it can't be resolved, the
                // notification is dropped entirely instead of being posted without a click target.
                clazz = Class.forName(resultIntentClass);
            } catch (ClassNotFoundException e) {
                TokKnoxLog.e(TAG, "Unrecognized class, exception: %s", e);
                return;
            }

            Intent resultIntent = new Intent(this, clazz);

            // Take care of the "Up" button behavior.
            // This ensures that navigating backward from the Activity leads out of
            // your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(clazz);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT with request code 0 reuses the one PendingIntent and swaps in
            // the newest extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notifBuilder.setContentIntent(resultPendingIntent);
        }

        // Get an instance of the NotificationManager service
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issue it with the notification manager
        notifMgr.notify(NOTIFICATION_ID, notifBuilder.build());
    }
}
