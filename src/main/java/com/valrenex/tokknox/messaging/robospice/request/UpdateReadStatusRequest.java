/*
 * Marks a set of messages read or unread on the server, one POST per message ID, and returns only
 * the IDs the server accepted. loadDataFromNetwork loops over the IDs and stores each one in msgId
 * before executing the request, because buildRequest reads that field to encode the current ID.
 * IDs that fail are then dropped from the set it returns.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.gson.GsonFactory;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;
import java.util.Set;

public class UpdateReadStatusRequest extends TokKnoxApiRequest<StringSet> {

    private static final String TAG = "UpdateReadStatusReq";

    private static final String API_NAME = "updateMessageStatus";

    private StringSet ids;
    /**
     * Holds the ID being sent; loadDataFromNetwork sets it just before each request and
     * buildRequest reads it.
     */
    private String msgId;
    private boolean read;

    /**
     * An empty set is rejected at once, so every run posts at least one ID.
     */
    public UpdateReadStatusRequest(@NonNull Set<String> ids, boolean read) {
        super(StringSet.class);
        if (ids.size() == 0) {
            throw new IllegalArgumentException("Must supply the list of message IDs");
        }
        this.ids = new StringSet(ids);
        this.read = read;
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception {
        LinkedList<String> failed = null;
        // Requests run one after another, and a failure on one ID is caught without stopping the
        // rest. For example, with IDs a, b and c where b fails, the result is a and c.
        for (String id : ids) {
            msgId = id;
            try {
                Response response = executeRequest();
                ApiResponse result;
                try {
                    result = GsonFactory.obtain().fromJson(response.body().charStream(), ApiResponse.class);
                } finally {
                    response.body().close();
                }
                if (!result.isSucceeded()) {
                    TokKnoxLog.e(TAG, "Failed to mark read status of the message with ID %s to %s! Error code: %d, " +
                                    "error message: %s", id, read, result.errorCode,
                            result.errorMessage);
                    if (failed == null) {
                        failed = new LinkedList<>();
                    }
                    failed.add(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
                TokKnoxLog.e(TAG, "Failed to mark read status of the message with ID %s to %s!", id, read);
                if (failed == null) {
                    failed = new LinkedList<>();
                }
                failed.add(id);
            }
        }
        if (failed != null) {
            ids.removeAll(failed);
        }
        return ids;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder()
                .add("messageId", msgId)
                .add("isRead", read ? "true" : "false")
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }
}
