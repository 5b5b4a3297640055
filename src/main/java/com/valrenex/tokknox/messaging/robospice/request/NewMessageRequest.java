/*
 * Sends a new message to a user or group in one or more POSTs. The first POST creates the message
 * with the receiver ID and a finalRequest flag. When the only attachment is text, that text goes
 * inline with finalRequest 1 and nothing more is sent. Otherwise each attachment follows in its
 * own multipart POST that names the new message ID. The calls run on the client from
 * getOkHttpClient, so decorateRequest adds the session cookie and user agent to each one. The
 * returned Message is the parsed reply to the last call made.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.google.gson.Gson;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewMessageRequest extends TokKnoxApiRequest<Message> {
    private static final String TAG = "NewMessageReq";

    private static final String SEND_TO_USER_API_NAME = "sendMessageToUser";
    private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";

    private static final String ADD_TEXT_ATTACHMENT_API_NAME = "addTextToMessage";
    private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";
    private static final String ADD_EVENT_ATTACHMENT_API_NAME = "addEventToMessage";

    private boolean receiverIsGroup;
    private String receiverId;
    private List<Attachment> attachments;

    public static NewMessageRequest newMessageToUser(String userId, List<Attachment> attachments) {
        return new NewMessageRequest(userId, false, attachments);
    }

    public static NewMessageRequest newMessageToGroup(String groupId, List<Attachment> attachments) {
        return new NewMessageRequest(groupId, true, attachments);
    }

    /**
     * Copies the list so the attachments.clear() in loadDataFromNetwork leaves the caller's list
     * alone. A null receiver or an empty list is rejected.
     */
    protected NewMessageRequest(String receiverId, boolean receiverIsGroup, List<Attachment> attachments) {
        super(Message.class);
        if (receiverId == null) {
            throw new IllegalArgumentException("Must supply the ID of the receiver");
        }
        if (attachments == null || attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment in the message");
        }
        this.receiverId = receiverId;
        this.receiverIsGroup = receiverIsGroup;
        this.attachments = new ArrayList<>(attachments);
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add(receiverIsGroup ? "receiverGid" : "receiverUid", receiverId);

        // if there is only one attachment, we can potentially include it in the create-message request
        if (1 == attachments.size() && StringUtils.equalsIgnoreCase(Attachment.Type.TEXT, attachments.get(0).getType())) {
            formBuilder.add("messageText", attachments.get(0).getText())
                        .add("finalRequest", "1");
            // Emptying the list makes the upload loop run zero times, so the reply to the create
            // call becomes the result.
            attachments.clear();
        }
        else {
            formBuilder.add("finalRequest", "0");
        }

        OkHttpClient client = getOkHttpClient();
        Gson gson = getGson();

        String api = receiverIsGroup ? SEND_TO_GROUP_API_NAME : SEND_TO_USER_API_NAME;

        Request.Builder reqBuilder = new Request.Builder()
                .url(serverBaseUrl + api)
                .post(formBuilder.build());

        // Headers must be added before build, because a built OkHttp Request cannot be changed.
        decorateRequest(reqBuilder);

        Request request = reqBuilder.build();
        Response response = client.newCall(request).execute();
        NewMessageApiResponse result;
        try {
            // Any non-2xx status throws IOException before parsing, and the finally block still
            // closes the body.
            if (!response.isSuccessful()) {
                throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
            }

            result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
        }
        finally {
            response.body().close();
        }
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to create new message to %s with ID %s, error code: %d, error message: %s",
                    receiverIsGroup ? "group" : "user",
                    receiverId,
                    result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(api, result.errorCode, result.errorMessage);
        }

        // The server-assigned ID from the create reply ties every later attachment call to this
        // message.
        String msgId = result.getId();

        // add all the attachments
        for (int i = 0, numAtt = attachments.size(); i < numAtt; ++i) {
            Attachment att = attachments.get(i);
            Attachment.Info attInfo = null;

            // Form parts are created with a null media type, so they carry no Content-Type.
            // finalRequest is "0" until the last part: with three attachments the calls send 0, 0,
            // then 1.
            MultipartBuilder mpBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
                            RequestBody.create(null, msgId))
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
                            RequestBody.create(null, att.getType()))
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
                            RequestBody.create(null, i < numAtt - 1 ? "0" : "1"));

            // api is reassigned for each part, so an error names the endpoint that failed. Text
            // and calendar parts both send att.getText(), under messageText or eventData, and
            // leave attInfo null, so no cleanup follows for them.
            if (StringUtils.equals(Attachment.Type.TEXT, att.getType())) {
                api = ADD_TEXT_ATTACHMENT_API_NAME;
                mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageText\""),
                        RequestBody.create(null, att.getText()));
            }
            else if (StringUtils.equals(Attachment.Type.CALENDAR, att.getType())) {
                api = ADD_EVENT_ATTACHMENT_API_NAME;
                mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"eventData\""),
                        RequestBody.create(null, att.getText()));
            }
            else {
                // Every other type is a file upload and needs a non-null Info with a file name.
                api = ADD_FILE_ATTACHMENT_API_NAME;

                attInfo = att.getInfo();

                mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
                            RequestBody.create(null, attInfo.getFormat()));
                // Sends the stored seconds text, such as "1.5", not milliseconds.
                if (StringUtils.isNotBlank(attInfo.getDurationString())) {
                    mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"duration\""),
                            RequestBody.create(null, attInfo.getDurationString()));
                }
                // getWidth and getHeight return -1 when a value is unset or unparsable, so the > 0
                // checks send only real dimensions.
                if (attInfo.getWidth() > 0) {
                    mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
                            RequestBody.create(null, String.valueOf(attInfo.getWidth())));
                }
                if (attInfo.getHeight() > 0) {
                    mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
                            RequestBody.create(null, String.valueOf(attInfo.getHeight())));
                }
                if (StringUtils.isNotBlank(attInfo.getFolder())) {
                    mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"folder\""),
                            RequestBody.create(null, attInfo.getFolder()));
                }
                if (StringUtils.isNotBlank(attInfo.getTags())) {
                    mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"tags\""),
                            RequestBody.create(null, attInfo.getTags()));
                }

                // A preview becomes image/<format> and "doc" becomes application/json. Any other
                // type joins type and format, so "video" with "mp4" gives video/mp4.
                MediaType mediaType;
                if (StringUtils.equalsIgnoreCase(Attachment.Type.PREVIEW, att.getType())) {
                    mediaType = MediaType.parse("image/" + attInfo.getFormat());
                }
                else if (StringUtils.equalsIgnoreCase("doc", att.getType())) {
                    mediaType = MediaType.parse("application/json");
                }
                else {
                    mediaType = MediaType.parse(att.getType() + "/" + attInfo.getFormat());
                }

                // Sends only the last path segment as the upload name: "/sdcard/a/clip.mp4" gives
                // "clip.mp4". A path with no slash, or one ending in a slash, is sent whole.
                String filePath = attInfo.getFileName();
                int pos = filePath.lastIndexOf('/');
                String fn = (-1 != pos && pos < filePath.length() - 1) ? filePath.substring(pos + 1) : filePath;

                mpBuilder.addPart(Headers.of("Content-Disposition",
                    String.format("form-data; name=\"file\"; filename=\"%s\"", fn)),
                        RequestBody.create(mediaType, new File(filePath)));
            }

            Request attRequest = decorateRequest(
                    new Request.Builder()
                            .url(serverBaseUrl + api)
                            .post(mpBuilder.build()))
                    .build();
            // Reuses response and result, so after the loop result holds the reply to the last
            // attachment, which is what is returned.
            response = client.newCall(attRequest).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", attRequest.method(), response, attRequest.urlString()));
                }

                result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
            }
            finally {
                response.body().close();
            }
            if (!result.isSucceeded()) {
                TokKnoxLog.e(TAG, "Failed to create new %s attachment to message with ID %s, error code: %d, error message: %s",
                        att.getType(), msgId, result.errorCode, result.errorMessage);
                throw new TokKnoxApiException(api, result.errorCode, result.errorMessage);
            }

            // NOTE: having the file uploaded we can remove it if it's marked for removal
            if (attInfo != null && attInfo.isCleanupRequired()) {
                // Runs only after the server accepted the part; a failed upload throws above and
                // keeps the file. A failed delete is only logged.
                String fn = attInfo.getFileName();
                if (new File(fn).delete()) {
                    TokKnoxLog.i(TAG, "Temporary file %s deleted.", fn);
                }
                else {
                    TokKnoxLog.e(TAG, "Failed to remove temporary file %s!", fn);
                }
            }
        }

        return result;
    }

    /**
     * When the session has no cookie string, this only warns and the request is still sent.
     * User-Agent uses header(), which replaces any earlier value instead of adding a second one.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        String cookiesStr = session.getAuthenticationParameters();
        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        }
        else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
        }

        // add the user agent string if set
        if (StringUtils.isNotBlank(userAgent)) {
            builder.header("User-Agent", userAgent);
        }
        return builder;
    }

    /**
     * Extends Message so getId() on the parsed create reply yields the new message ID alongside
     * the status fields.
     */
    private static class NewMessageApiResponse extends Message {
        public String result;
        public int errorCode;
        public String errorMessage;

        public boolean isSucceeded() {
            return "OK".equals(result);
        }
    }
}
