/*
 * Tells receivers inside this app that a message changed, by sending an ordered broadcast that
 * carries the message ID under EXTRA_MSG_ID.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;

public class MessageUpdateBroadcast {

    public static final String EXTRA_MSG_ID = "Extras.messageId";

    public static String getIntentAction(Context context) {
        // Prefixed with the package name, so a package p gives p.messaging.MessageUpdated;
        // receivers should build their filter with this method.
        return context.getPackageName() + ".messaging.MessageUpdated";
    }

    public static void send(Context context, String messageId) {
        if (context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }

        if (messageId == null) {
            throw new IllegalArgumentException("Must supply the message ID");
        }

        // setPackage limits delivery to this app's own receivers.
        Intent i = new Intent()
                .setAction(getIntentAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_MSG_ID, messageId);
        context.sendOrderedBroadcast(i, null);
    }
}
