package com.valrenex.tokknox.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Receives the new-message broadcast ({@link NewMessageBroadcast}) and, when a session is signed in
 * to an org, hands it to {@link NewMessageHandlerService} while holding a wake lock.
 */
public class NewMessageBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "NewMsgBcReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Session session = Session.getCurrent();
        if (session == null) {
            TokKnoxLog.w(TAG, "No current session, ignored new message broadcast.");
        } else if (session.getOrgId() == null) {
            TokKnoxLog.w(TAG, "Current session not signed in to any org, ignored new message broadcast.");
        } else {
            ComponentName componentName = new ComponentName(context, NewMessageHandlerService.class.getName());
            // The service calls completeWakefulIntent to release the wake lock.
            startWakefulService(context, intent.setComponent(componentName));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
