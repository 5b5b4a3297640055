package com.valrenex.blast.feed.robospice.request;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valrenex.blast.feed.model.UnreadCount;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Reads the numbers of unread feed entries of the user's events.
 */
public class GetUnreadCountRequest extends TokKnoxApiRequest<UnreadCount> {
    private static final String TAG = "GetUnreadCountRequest";

    private static final String API_NAME = "queryUnreadCounts";

    public GetUnreadCountRequest() {
        super(UnreadCount.class);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        builder.url(serverBaseUrl + API_NAME).post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public UnreadCount loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        UnreadCountApiResponse result = getGson().fromJson(response.body().charStream(), UnreadCountApiResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get unread counts! Error code: %d, error message: %s",
                    result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        return result.unreadCounts != null ? result.unreadCounts : new UnreadCount();
    }

    private static class UnreadCountApiResponse extends ApiResponse {
        UnreadCount unreadCounts;
    }
}
