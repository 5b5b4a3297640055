/*
 * Announces a newly received message to receivers inside this app as an ordered broadcast. The
 * org, message, sender and recipient IDs and the feature go in separate extras for quick checks.
 * The whole message is also added as Gson JSON, which NewMessageHandlerService reads back to pick
 * the first text attachment for its notification.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.tokknox.messaging.model.Message;

public class NewMessageBroadcast {

    public static final String EXTRA_ORG_ID = "Extras.orgId";
    public static final String EXTRA_MSG_ID = "Extras.messageId";
    public static final String EXTRA_MSG_SENDER_ID = "Extras.senderId";
    public static final String EXTRA_MSG_RECIPIENT_ID = "Extras.recipientId";
    public static final String EXTRA_MESSAGE_FEATURE = "Extras.feature";
    public static final String EXTRA_MESSAGE = "Extras.message";

    public static String getIntentAction(@NonNull Context context) {
        // Built from the package name, so each installed app gets its own action.
        return context.getPackageName() + ".messaging.MessageReceived";
    }

    public static void send(@NonNull Context context, @NonNull Message message) {
        Intent i = new Intent()
                .setAction(getIntentAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ORG_ID, message.getOrgId())
                .putExtra(EXTRA_MSG_ID, message.getId())
                .putExtra(EXTRA_MSG_SENDER_ID, message.getSenderId())
                .putExtra(EXTRA_MSG_RECIPIENT_ID, message.getRecipientId())
                .putExtra(EXTRA_MESSAGE_FEATURE, message.getFeature());

        // Put the whole message as JSON
        i.putExtra(EXTRA_MESSAGE, new Gson().toJson(message));

        // Ordered delivery with no permission: receivers run one at a time by priority.
        context.sendOrderedBroadcast(i, null);
    }
}
