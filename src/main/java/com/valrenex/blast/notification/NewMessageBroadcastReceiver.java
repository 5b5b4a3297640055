package com.valrenex.blast.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Wakeful broadcast receiver that checks the session and goes on to start the wakeful service responsible for
 * looking up the message's organization and publishing the user notification.
 */
public class NewMessageBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "NewMsgBcReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the missing session and the missing org cases drop the broadcast without starting
        // the service.
        Session session = Session.getCurrent();
        if (session == null) {
            TokKnoxLog.w(TAG, "No current session, ignored new message broadcast.");
        } else if (session.getOrgId() == null) {
            TokKnoxLog.w(TAG, "Current session not signed in to any org, ignored new message broadcast.");
        } else {
            ComponentName componentName =
                    new ComponentName(context, NewMessageHandlerService.class.getName());
            // Hands the broadcast to the service while holding a wake lock; the service must call
            // completeWakefulIntent to release it.
            startWakefulService(context, intent.setComponent(componentName));
            // Only set when the service was started; ignored broadcasts leave the result code
            // unchanged.
            setResultCode(Activity.RESULT_OK);
        }
    }
}
