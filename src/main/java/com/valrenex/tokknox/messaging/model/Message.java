/*
 * Holds a message as exchanged with the server: sender, receiver user or group and organization
 * IDs, read and completion flags, a creation time kept as ISO text, and a list of attachments.
 * Getters normalize the raw values. A receiver ID that is blank or "0" reads as null, a missing
 * time reads as the Unix epoch, and missing attachments read as an empty list. Messages order by
 * creation time, ascending through compareTo and CREATION_TIME_COMPARATOR and descending through
 * CREATION_TIME_COMPARATOR_REVERSE.
 */
package com.valrenex.tokknox.messaging.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Message implements Comparable<Message> {
    public static final String FEATURE_ALERT = "alert";

    private String messageId;
    private String senderUid;
    private String receiverUid;
    private String receiverGid;
    private String orgId;
    private String readStatus;
    private boolean finalRequest;
    private String createTime;

    private List<Attachment> messageParts;

    private Info info;

    /**
     * Parses both creation times on every comparison. A message with a blank time counts as the
     * Unix epoch, so it sorts before dated ones.
     */
    public static final Comparator<Message> CREATION_TIME_COMPARATOR = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            DateTime lhsTime = lhs.getCreationTime();
            DateTime rhsTime = rhs.getCreationTime();
            return lhsTime.isBefore(rhsTime) ? -1 : (lhsTime.isAfter(rhsTime) ? 1 : 0);
        }
    };

    /**
     * Same test as the ascending comparator with the signs swapped, which puts the newest message
     * first; equal times still give 0.
     */
    public static final Comparator<Message> CREATION_TIME_COMPARATOR_REVERSE = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            DateTime lhsTime = lhs.getCreationTime();
            DateTime rhsTime = rhs.getCreationTime();
            return lhsTime.isBefore(rhsTime) ? 1 : (lhsTime.isAfter(rhsTime) ? -1 : 0);
        }
    };

    public Message() { }

    /**
     * Copies each attachment through the Attachment copy constructor. When the source has none,
     * messageParts stays null and getAttachments returns an empty list.
     */
    public Message(@NonNull Message src) {
        messageId = src.messageId;
        senderUid = src.senderUid;
        receiverUid = src.receiverUid;
        receiverGid = src.receiverGid;
        orgId = src.orgId;
        readStatus = src.readStatus;
        createTime = src.createTime;
        finalRequest = src.finalRequest;

        int numAtt = src.messageParts != null ? src.messageParts.size() : 0;
        if (numAtt > 0) {
            messageParts = new AttachmentsList(numAtt);
            for (int i = 0; i < numAtt; ++i) {
                messageParts.add(new Attachment(src.messageParts.get(i)));
            }
        }
    }

    public Message(@NonNull String id,
                   @NonNull String senderId,
                   @NonNull String recipientId,
                   boolean isGroup,
                   @NonNull List<Attachment> attachments) {
        // The list itself is stored, not copied, so later changes to it show through
        // getAttachments.
        if (attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment");
        }

        messageId = id;
        senderUid = senderId;
        // Only one of receiverGid and receiverUid is set here.
        if (isGroup) {
            receiverGid = recipientId;
        }
        else {
            receiverUid = recipientId;
        }
        messageParts = attachments;
        // Stamped with the current UTC time in ISO text form, which getCreationTime parses back.
        createTime = new DateTime(DateTimeZone.UTC).toString();
    }

    public String getId() {
        return messageId;
    }

    public String getSenderId() {
        return senderUid;
    }

    public String getReceiverGroupId() {
        return !StringUtils.isBlank(receiverGid)
                && !StringUtils.equals(receiverGid, "0") ? receiverGid : null;
    }

    public String getReceiverUserId() {
        return !StringUtils.isBlank(receiverUid)
                && !StringUtils.equals(receiverUid, "0") ? receiverUid : null;
    }

    /**
     * Prefers the group ID, so a message with both IDs set reports the group. Returns null when
     * neither ID is usable.
     */
    public String getRecipientId() {
        String s = getReceiverGroupId();
        if (s == null) {
            s = getReceiverUserId();
        }
        return s;
    }

    public String getOrgId() {
        return orgId;
    }

    public boolean isRead() {
        // Compares case-insensitively, so "TRUE" counts as read and a null status counts as
        // unread.
        return StringUtils.equalsIgnoreCase("true", readStatus);
    }

    public void setRead(boolean read) {
        readStatus = read ? "true" : "false";
    }

    public boolean isCompleted() {
        return finalRequest;
    }

    public DateTime getCreationTime() {
        // Parsed anew on each call; a non-blank value that is not a valid date makes
        // DateTime.parse throw.
        return StringUtils.isBlank(createTime) ? DateUtils.UNIX_EPOCH : DateTime.parse(createTime);
    }

    public String getCreationTimeString() {
        return createTime;
    }

    @NonNull
    public List<Attachment> getAttachments() {
        return messageParts == null ? Collections.<Attachment>emptyList() : messageParts;
    }

    public String getFeature() {
        return info != null ? info.getFeature() : null;
    }

    public boolean isHidden() {
        return info != null && info.isHidden();
    }

    @Override
    public int compareTo(@NonNull Message m) {
        return CREATION_TIME_COMPARATOR.compare(this, m);
    }

    public class Info {
        private String feature;
        private boolean hidden;

        public String getFeature() { return feature; }
        public boolean isHidden() { return hidden; }
    }
}
