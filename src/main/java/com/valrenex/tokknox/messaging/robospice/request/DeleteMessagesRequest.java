/*
 * Deletes a set of messages on the server with one form POST per ID and returns the IDs that count
 * as deleted. The loop writes each ID into reqMsgId before calling executeRequest. buildRequest
 * reads that field for the messageId form field, so the two methods share it. A "Message not
 * found" reply is treated as success, so a message that is already missing is reported as deleted.
 * Other failures are logged and their IDs are dropped from the returned set.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DeleteMessagesRequest extends TokKnoxApiRequest<StringSet> {
    private static final String TAG = "DeleteMessagesReq";

    private static final String API_NAME = "deleteMessage";

    /**
     * Starts as the requested IDs; loadDataFromNetwork removes the failed ones and returns what is
     * left.
     */
    private StringSet messageIds;

    // currently processed message
    private String reqMsgId;

    public DeleteMessagesRequest(@NonNull Set<String> messageIds) {
        super(StringSet.class);
        if (messageIds.size() == 0) {
            throw new IllegalArgumentException("Must supply the message IDs");
        }
        this.messageIds = new StringSet(messageIds);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("messageId", reqMsgId)
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception {
        final Gson gson = getGson();

        LinkedList<String> failedIds = null;

        for (String id : messageIds) {
            reqMsgId = id;

            Response response = executeRequest();

            ApiResponse result;
            // The body is closed in finally, so it is released even when parsing throws.
            try {
                result = gson.fromJson(response.body().charStream(), ApiResponse.class);
            }
            finally {
                response.body().close();
            }
            // Both spellings of the not-found error are matched case-insensitively; any other
            // error marks the ID as failed.
            if (!result.isSucceeded()) {
                if (!StringUtils.equalsIgnoreCase("Message not found", result.errorMessage)
                        && !StringUtils.equalsIgnoreCase("Message not found error", result.errorMessage)) {
                    TokKnoxLog.e(TAG, "Failed to delete the message with ID %s! Error code: %d, error message: %s",
                            id, result.errorCode, result.errorMessage);
                    if (failedIds == null) {
                        failedIds = new LinkedList<>();
                    }
                    failedIds.add(id);
                }
            }
        }

        // For example, 5 requested IDs with 2 failures logs 3 of 5 and returns the other 3 IDs.
        if (failedIds != null) {
            TokKnoxLog.w(TAG, "Deleted only %d messages out of requested %d.",
                    messageIds.size() - failedIds.size(), messageIds.size());
            messageIds.removeAll(failedIds);
        }
        else {
            TokKnoxLog.i(TAG, "Deleted all %d requested messages.",
                    messageIds.size());
        }
        return messageIds;
    }
}
