package com.valrenex.blast.feed.robospice.request;

import android.support.annotation.NonNull;

import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the request that posts a new entry to one group's feed: subject, message, the sticky mark
 * with its link, and file attachments.
 */
public class NewFeedEntryRequestBuilder {
    private String groupId;
    private String subject;
    private String message;
    private boolean sticky;
    private String urlLink;
    private AttachmentsList attachments = new AttachmentsList();

    public NewFeedEntryRequestBuilder(@NonNull String groupId) {
        this.groupId = groupId;
    }

    public NewFeedEntryRequestBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public NewFeedEntryRequestBuilder message(String message) {
        this.message = message;
        return this;
    }

    /**
     * The link is kept only for a sticky entry.
     */
    public NewFeedEntryRequestBuilder sticky(boolean sticky, String urlLink) {
        this.sticky = sticky;
        this.urlLink = sticky ? urlLink : null;
        return this;
    }

    public NewFeedEntryRequestBuilder attachments(@NonNull AttachmentsList attachments) {
        this.attachments = attachments;
        return this;
    }

    public SpiceRequest<Message> build() {
        return new NewFeedEntryRequest(this);
    }

    /**
     * Sends the way NewMessageRequest does: one call creates the entry, then one multipart call
     * uploads each attachment file; finalRequest tells the server whether more parts follow.
     */
    private static class NewFeedEntryRequest extends TokKnoxApiRequest<Message> {
        private static final String TAG = "NewFeedEntryReq";
        private static final String NEW_ENTRY_API_NAME = "newFeedEntry";
        private static final String ADD_FILE_API_NAME = "addFileToFeedEntry";

        private final String groupId;
        private final String subject;
        private final String message;
        private final boolean sticky;
        private final String urlLink;
        private final AttachmentsList attachments;

        /** The entry's id once created. */
        private String entryId;
        /** The attachment that buildRequest sends, or -1 for the entry itself. */
        private int part = -1;

        NewFeedEntryRequest(NewFeedEntryRequestBuilder b) {
            super(Message.class);
            groupId = b.groupId;
            subject = b.subject;
            message = b.message;
            sticky = b.sticky;
            urlLink = b.urlLink;
            attachments = b.attachments;
        }

        @Override
        protected void buildRequest(Request.Builder builder) {
            if (part < 0) {
                FormEncodingBuilder form = new FormEncodingBuilder().add("receiverGid", groupId);
                if (StringUtils.isNotBlank(subject)) {
                    form.add("subject", subject);
                }
                if (StringUtils.isNotBlank(message)) {
                    form.add("messageText", message);
                }
                form.add("sticky", sticky ? "1" : "0");
                if (sticky) {
                    form.add("urlLink", urlLink);
                }
                form.add("finalRequest", attachments.isEmpty() ? "1" : "0");
                builder.url(serverBaseUrl + NEW_ENTRY_API_NAME).post(form.build());
                return;
            }

            Attachment att = attachments.get(part);
            Attachment.Info info = att.getInfo();
            MultipartBuilder mpBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("messageId", entryId)
                    .addFormDataPart("messageType", att.getType())
                    .addFormDataPart("finalRequest", part < attachments.size() - 1 ? "0" : "1")
                    .addFormDataPart("fileFormat", info.getFormat());
            if (StringUtils.isNotBlank(info.getDurationString())) {
                mpBuilder.addFormDataPart("duration", info.getDurationString());
            }
            if (info.getWidth() > 0) {
                mpBuilder.addFormDataPart("width", String.valueOf(info.getWidth()));
            }
            if (info.getHeight() > 0) {
                mpBuilder.addFormDataPart("height", String.valueOf(info.getHeight()));
            }

            // a preview is an image of its format; other media are type/format, e.g. video/mp4
            String type = StringUtils.equalsIgnoreCase(Attachment.Type.PREVIEW, att.getType())
                    ? "image" : att.getType();
            File file = new File(info.getFileName());
            mpBuilder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse(type + "/" + info.getFormat()), file));

            builder.url(serverBaseUrl + ADD_FILE_API_NAME).post(mpBuilder.build());
        }

        @Override
        public Message loadDataFromNetwork() throws Exception {
            NewFeedEntryApiResponse result = null;
            for (part = -1; part < attachments.size(); part++) {
                result = getGson().fromJson(executeRequest().body().charStream(),
                        NewFeedEntryApiResponse.class);
                if (!result.isSucceeded()) {
                    TokKnoxLog.e(TAG, "Failed to post %s to the feed of group %s, error code: %d, error message: %s",
                            part < 0 ? "an entry" : "an attachment", groupId,
                            result.errorCode, result.errorMessage);
                    throw new TokKnoxApiException(part < 0 ? NEW_ENTRY_API_NAME : ADD_FILE_API_NAME,
                            result.errorCode, result.errorMessage);
                }
                if (part < 0) {
                    entryId = result.getId();
                }
            }
            // the reply to the last call
            return result;
        }
    }

    private static class NewFeedEntryApiResponse extends Message {
        public String result;
        public int errorCode;
        public String errorMessage;

        public boolean isSucceeded() {
            return "OK".equals(result);
        }
    }
}
