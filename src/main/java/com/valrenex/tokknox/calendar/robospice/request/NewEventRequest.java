/*
 * Sends a new event to the createEvent API as a form POST and turns the JSON reply into the event
 * the server saved. buildRequest puts the required fields into the form and adds each optional one
 * only when it is set. loadDataFromNetwork runs the request, parses the reply with Gson, and
 * either returns the reply's event or throws with the server's error code and message.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Saves a new event in one of the user's calendars through the createEvent API and returns the
 * event as the server keeps it, with its new ID. Start and end travel as ISO 8601 times.
 */
public class NewEventRequest extends TokKnoxApiRequest<Event> {

    private static final String TAG = "NewEventRequest";

    private static final String API_NAME = "createEvent";

    /**
     * Read by buildRequest: calendarId, title, startTime and endTime must be set, since each goes
     * into the form without a null check.
     */
    private final Event event;

    public NewEventRequest(Event event) {
        super(Event.class);
        this.event = event;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // Joda's DateTime.toString writes ISO 8601 with the zone offset, so the server gets each
        // time together with the event's own zone.
        FormEncodingBuilder form = new FormEncodingBuilder()
                .add("calendarId", event.calendarId)
                .add("title", event.title)
                .add("startTime", event.startTime.toString())
                .add("endTime", event.endTime.toString())
                .add("color", Integer.toString(event.color));
        // Optional fields are left out when unset.
        if (event.rrule != null) form.add("rrule", event.rrule);
        if (event.location != null) form.add("location", event.location);
        if (event.subLocation != null) form.add("subLocation", event.subLocation);
        builder.url(serverBaseUrl + API_NAME).post(form.build());
    }

    @Override
    public Event loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        // The reply is read into NewEventResponse, which adds the event field to the error code
        // and message that ApiResponse holds.
        NewEventResponse result = getGson().fromJson(response.body().charStream(), NewEventResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to create event! Error code: %d, error message: %s",
                         result.errorCode, result.errorMessage);
            // Throwing here makes RoboSpice report the request as failed to its listener instead
            // of handing it a result.
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        return result.event;
    }

    private static class NewEventResponse extends ApiResponse {
        public Event event;
    }
}
