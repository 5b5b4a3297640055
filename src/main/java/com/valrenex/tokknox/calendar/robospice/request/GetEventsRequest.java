/*
 * Loads calendar events from the server in one of two modes, chosen by the constructor used: all
 * events through getEvents, or a given set of event IDs through getEventsById. loadDataFromNetwork
 * picks the mode from eventIds, and each helper builds a POST request, adds the session cookie and
 * user agent through decorateRequest, rejects non-success HTTP codes with an IOException, and
 * parses the body with Gson, closing the body either way. An API-level failure is then logged and
 * thrown as TokKnoxApiException naming the endpoint that was called, and a reply without events
 * gives an empty list.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class GetEventsRequest extends TokKnoxApiRequest<EventsList> {

    private static final String TAG = "GetEventsRequest";

    private static final String GET_ALL_EVENTS_API_NAME  = "getEvents";
          static final String GET_EVENTS_BY_ID_API_NAME  = "getEventsById";

    private String calendarId;
    private Set<String> eventIds;

    public GetEventsRequest() {
        super(EventsList.class);
    }

    /**
     * Requires at least one ID, which guarantees the by-ID mode is used; null or an empty set
     * throws IllegalArgumentException.
     */
    public GetEventsRequest(Set<String> eventIds) {
        super(EventsList.class);
        if (eventIds == null || eventIds.size() == 0) {
            throw new IllegalArgumentException("Must supply the IDs of the events to be retrieved");
        }
        this.eventIds = eventIds;
    }

    @Override
    public EventsList loadDataFromNetwork() throws Exception {
        EventsListApiResponse result;

        // The same test as the constructor check; a request built without IDs falls through to
        // fetching all events.
        if (eventIds != null && eventIds.size() > 0) {
            result = getEventsByIds();
        } else {
            result = getAllEvents();
        }

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get events! Error code: %d, error message: %s",
                         result.errorCode, result.errorMessage);
            // Names the endpoint actually called, using the same condition that chose the mode
            // above.
            throw new TokKnoxApiException(eventIds != null && eventIds.size() > 0 ? GET_EVENTS_BY_ID_API_NAME : GET_ALL_EVENTS_API_NAME,
                                          result.errorCode,
                                          result.errorMessage);
        }

        final EventsList events;
        if (result.events != null) {
            events = result.events;
        } else {
            TokKnoxLog.w(TAG, "Missing events attribute in API response");
            events = new EventsList(0);
        }

        return events;
    }

    private EventsListApiResponse getEventsByIds() throws Exception {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        if (calendarId != null) {
            formBuilder.add("calendarId", calendarId);
        }
        // The IDs travel as a single form field holding a JSON array string; the set {"a", "b"} is
        // sent as ["a","b"], in the set's iteration order.
        JSONArray arr = new JSONArray();
        for (String id : eventIds) {
            arr.put(id);
        }
        formBuilder.add("eventIds", arr.toString());

        Request request =
                decorateRequest(new Request.Builder().url(serverBaseUrl + GET_EVENTS_BY_ID_API_NAME)
                                                     .post(formBuilder.build())).build();
        Response response = getOkHttpClient().newCall(request).execute();
        try {
            // Any non-success HTTP status aborts before parsing, so an error page is never read as
            // JSON; the message carries the method, the response and the URL.
            if (!response.isSuccessful()) {
                throw new IOException(
                        String.format("Unexpected HTTP %s response code %s to URL %s",
                               request.method(),
                               response,
                               request.urlString()));
            }

            return getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);
        } finally {
            response.body().close();
        }
    }

    private EventsListApiResponse getAllEvents() throws Exception {
        Request request =
                decorateRequest(new Request.Builder().url(serverBaseUrl + GET_ALL_EVENTS_API_NAME)
                                                     .post(RequestBody.create(null, new byte[0]))).build();
        Response response = getOkHttpClient().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException(
                        String.format("Unexpected HTTP %s response code %s to URL %s",
                               request.method(),
                               response,
                               request.urlString()));
            }

            return getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);
        } finally {
            response.body().close();
        }
    }

    /**
     * Shared by both request builders; the cookie and user agent come from the base class session
     * and userAgent fields.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        String cookiesStr =  session.getAuthenticationParameters();
        if (cookiesStr != null) {
            // addHeader appends the session's authentication parameters as a Cookie header; when
            // they are missing, the request is still sent, only with a warning logged.
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!",
                         session.getUsername());
        }

        // A null, empty or whitespace-only user agent is skipped; header() replaces any existing
        // User-Agent value rather than adding a second one.
        if (StringUtils.isNotBlank(userAgent)) {
            builder.header("User-Agent", userAgent);
        }

        return builder;
    }
}
