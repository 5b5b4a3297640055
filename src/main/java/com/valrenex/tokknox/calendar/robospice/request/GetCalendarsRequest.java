/*
 * Fetches the signed-in user's list of calendars from the server's getCalendars endpoint.
 * loadDataFromNetwork runs the base class executeRequest, parses the JSON body with Gson into a
 * response envelope, and throws TokKnoxApiException when the envelope reports failure.
 * createCacheKey scopes cached results to the current user and organisation.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class GetCalendarsRequest extends TokKnoxApiRequest<CalendarsList> {

    private static final String TAG = "GetCalendarsReq";

    private static final String API_NAME = "getCalendars";

    public GetCalendarsRequest() {
        super(CalendarsList.class);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The endpoint URL is the base server URL followed by the API name.
        builder.url(serverBaseUrl + API_NAME).post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public CalendarsList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        CalendarsListResponse result;
        try {
            result = getGson().fromJson(response.body().charStream(), CalendarsListResponse.class);
        } finally {
            response.body().close();
        }
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get calendars! Error code: %d, error message: %s",
                         result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        // A missing calendars field in a successful reply yields an empty list, so callers never
        // receive null.
        return result.calendars == null ? new CalendarsList(0) : result.calendars;
    }

    public static Object createCacheKey() {
        // Built from the current session, so results are cached separately per user and
        // organisation; user "42" in org "7" gives the key "42_7".
        Session current = Session.getCurrent();
        return String.format("%s_%s", current.getUserId(), current.getOrgId());
    }

    /**
     * Adds the calendars field to the common success flag and error fields of ApiResponse so Gson
     * can fill all of them from one reply.
     */
    private static class CalendarsListResponse extends ApiResponse {
        public CalendarsList calendars;
    }
}
