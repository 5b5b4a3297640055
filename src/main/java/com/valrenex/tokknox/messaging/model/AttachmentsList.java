package com.valrenex.tokknox.messaging.model;

import java.util.ArrayList;

/**
 * A list of message parts with a class of its own, so that it can be a RoboSpice result and a Gson target.
 */
public class AttachmentsList extends ArrayList<Attachment> {
    public AttachmentsList() { }

    public AttachmentsList(int capacity) {
        super(capacity);
    }
}
