package com.valrenex.blast.feed.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

/**
 * Reads a page of a group's feed: count entries from offset, in the feed's order.
 */
public class GetFeedRequest extends TokKnoxApiRequest<GetFeedRequest.Page> {
    private static final String TAG = "GetFeedRequest";

    private static final String API_NAME = "getFeed";

    private String feedId;
    private int offset;
    private int count;

    /**
     * The page and the number of entries the whole feed holds.
     */
    public static class Page extends ApiResponse {
        public List<FeedEntry> entries;
        public int offset;
        public int total;
    }

    public GetFeedRequest(String feedId, int offset, int count) {
        super(Page.class);
        this.feedId = feedId;
        this.offset = offset;
        this.count = count;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("feedId", feedId)
                .add("offset", String.valueOf(offset))
                .add("count", String.valueOf(count))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public Page loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        Page page = getGson().fromJson(response.body().charStream(), Page.class);
        if (!page.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get the feed %s! Error code: %d, error message: %s",
                    feedId, page.errorCode, page.errorMessage);
            throw new TokKnoxApiException(API_NAME, page.errorCode, page.errorMessage);
        }
        return page;
    }
}
