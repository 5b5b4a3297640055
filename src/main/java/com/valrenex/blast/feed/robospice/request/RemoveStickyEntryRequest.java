package com.valrenex.blast.feed.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Takes the sticky mark off a feed's sticky entry (staff only). The result is that entry as a
 * message.
 */
public class RemoveStickyEntryRequest extends TokKnoxApiRequest<Message> {
    private static final String TAG = "RemoveStickyEntryReq";

    private static final String API_NAME = "removeStickyEntry";

    private String feedId;

    public static RemoveStickyEntryRequest create(String feedId) {
        return new RemoveStickyEntryRequest(feedId);
    }

    private RemoveStickyEntryRequest(String feedId) {
        super(Message.class);
        this.feedId = feedId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("feedId", feedId)
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        MessageResponse result = getGson().fromJson(response.body().charStream(), MessageResponse.class);
        if (!"OK".equals(result.result)) {
            TokKnoxLog.e(TAG, "Failed to remove the sticky entry of feed %s! Error code: %d, error message: %s",
                    feedId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        return result;
    }

    private static class MessageResponse extends Message {
        public String result;
        public int errorCode;
        public String errorMessage;
    }
}
