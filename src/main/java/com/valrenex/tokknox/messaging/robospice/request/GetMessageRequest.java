/*
 * Fetches one message by ID with a form POST and returns it. The reply is parsed into
 * MessageResponse, a Message subclass that also carries the result status. That same object
 * becomes the returned message once its status is "OK". Any other status is logged and thrown as
 * TokKnoxApiException.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Locale;

public class GetMessageRequest extends TokKnoxApiRequest<Message> {
    private static final String TAG = "GetMessageRequest";

    private static final String API_NAME = "getMessageByMessageId";

    private String id;

    public GetMessageRequest(String id) {
        super(Message.class);
        // A null ID is refused at construction rather than later, when the form is built.
        if (id == null) {
            throw new IllegalArgumentException("Must supply the ID of the message");
        }
        this.id = id;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("messageId", id)
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        MessageResponse result;
        try {
            // The body is closed in finally, so it is released even when JSON parsing throws.
            result = getGson().fromJson(response.body().charStream(), MessageResponse.class);
        } finally {
            response.body().close();
        }
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get message with ID %s! Error code: %d, error message: %s",
                    id, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        return result;
    }

    /**
     * Extends Message so one JSON reply fills both the message fields and the status fields.
     * isSucceeded needs the exact, case-sensitive "OK".
     */
    private static class MessageResponse extends Message {
        public String result;
        public int errorCode;
        public String errorMessage;

        public boolean isSucceeded() {
            return "OK".equals(result);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", result, errorCode, errorMessage);
        }
    }
}
