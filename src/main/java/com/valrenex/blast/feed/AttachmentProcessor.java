/*
 * Starts RoboSpice requests that turn image and video URIs into attachment lists and reports each
 * outcome to one ResultListener. The host must forward onCreate, onSaveInstanceState, onStart and
 * onStop. Each request gets a unique key and its own listener, and that listener stays in
 * reqListeners until the request succeeds or fails. The keys, media types and URIs of the
 * listeners are saved into a Bundle and rebuilt after recreation, so onStart can reattach them by
 * key. Gallery URIs are routed to image or video by MIME type. Audio attachments are built locally
 * without any request.
 */
package com.valrenex.blast.feed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewVideoAttachmentRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AttachmentProcessor {
    private static final String TAG = "AttachmentProcessor";
    private static final String STATE_KEY_REQUEST_KEYS = "StateKey.reqKeys";
    private static final String STATE_KEY_REQUEST_MEDIA_TYPES = "StateKey.mediaTypes";
    private static final String STATE_KEY_REQUEST_URIS ="StateKey.uris";
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    /**
     * Null until the first request or restore; holds one listener per unfinished request, each
     * removed when its request ends.
     */
    private LinkedList<AttachmentRequestListener> reqListeners;
    private ResultListener listener;
    /**
     * Incremented for every key, so two keys made in the same millisecond still differ.
     */
    private int count;
    /**
     * Set to the application context, so the processor keeps no reference to the context passed
     * in.
     */
    private Context context;

    public static class Request {
        private String key;
        private String mediaType;
        private Uri uri;

        /**
         * Private, so requests are created only by this processor, each with a generated key.
         */
        private Request(@NonNull String key, @NonNull String mediaType, @NonNull Uri uri) {
            this.key = key;
            this.mediaType = mediaType;
            this.uri = uri;
        }

        public String getKey() {
            return key;
        }

        public String getMediaType() { return mediaType; }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Ties one Request to its RoboSpice callbacks and forwards the outcome to the processor's
     * ResultListener.
     */
    private class AttachmentRequestListener implements PendingRequestListener<AttachmentsList> {
        private Request request;

        public AttachmentRequestListener(@NonNull Request req) {
            request = req;
        }

        public Request getRequest() {
            return request;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Removed first, so findRequest no longer returns this request and the next saved
            // state leaves it out.
            reqListeners.remove(this);

            if (e != null) e.printStackTrace();
            if (listener != null) {
                listener.onRequestFailed(AttachmentProcessor.this, request, e);
            }
        }

        @Override
        public void onRequestSuccess(AttachmentsList result) {
            // A null result is reported as a failure with a null cause. In either case the cached
            // result under this key is removed afterwards.
            if (result != null) {
                reqListeners.remove(this);

                if (listener != null) {
                    listener.onRequestSucceeded(AttachmentProcessor.this, request, result);
                }
            } else {
                onRequestFailure(null);
            }

            clearCache();
        }

        @Override
        public void onRequestNotFound() {
            // The request completed while the processor was stopped, so its stored result is
            // delivered from the cache. ALWAYS_RETURNED accepts any age.
            spiceMgr.getFromCache(AttachmentsList.class, request.getKey(),
                    DurationInMillis.ALWAYS_RETURNED, this);
        }

        /**
         * Blocks for up to one second while the cache entry is removed; a timeout or error is only
         * printed.
         */
        private void clearCache() {
            Future<?> f = spiceMgr.removeDataFromCache(AttachmentsList.class, request.getKey());
            try {
                f.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static interface ResultListener {
        public void onRequestFailed(@NonNull AttachmentProcessor source, @NonNull Request request,
                                    Exception cause);
        public void onRequestSucceeded(
                @NonNull AttachmentProcessor source, @NonNull Request request,
                @NonNull AttachmentsList result);
    }

    public AttachmentProcessor(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    private String generateKey() {
        // Example: at time 123456 the third call returns "123456-3".
        return String.format("%d-%d", System.currentTimeMillis(), ++count);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] reqKeys = savedInstanceState.getStringArray(STATE_KEY_REQUEST_KEYS);
            String[] reqMediaTypes = savedInstanceState.getStringArray(STATE_KEY_REQUEST_MEDIA_TYPES);
            Parcelable[] reqUris = savedInstanceState.getParcelableArray(STATE_KEY_REQUEST_URIS);
            // All three arrays must be present and are read in parallel by index; otherwise
            // nothing is restored. Iterating from the last index down rebuilds the list in reverse
            // of the saved order.
            if (reqKeys != null && reqMediaTypes != null && reqUris != null) {
                reqListeners = new LinkedList<AttachmentRequestListener>();
                for (int i = reqKeys.length - 1; i >= 0; i--) {
                    Request req = new Request(reqKeys[i], reqMediaTypes[i], (Uri) reqUris[i]);
                    AttachmentRequestListener l = new AttachmentRequestListener(req);
                    reqListeners.add(l);
                }
            }
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is written when no request is pending, so onCreate then finds null arrays and
        // leaves reqListeners null.
        if (reqListeners != null && reqListeners.size() > 0) {
            String[] reqKeys = new String[reqListeners.size()];
            String[] reqMediaTypes = new String[reqKeys.length];
            Uri[] reqUris = new Uri[reqKeys.length];

            int id = 0;
            for (AttachmentRequestListener l : reqListeners) {
                Request r = l.getRequest();
                reqKeys[id] = r.getKey();
                reqMediaTypes[id] = r.getMediaType();
                reqUris[id] = r.getUri();
                ++id;
            }

            outState.putStringArray(STATE_KEY_REQUEST_KEYS, reqKeys);
            outState.putStringArray(STATE_KEY_REQUEST_MEDIA_TYPES, reqMediaTypes);
            outState.putParcelableArray(STATE_KEY_REQUEST_URIS, reqUris);
        }
    }

    public void onStart() {
        // Started before reattaching, since listeners can only be attached to a running manager.
        spiceMgr.start(context);

        if (reqListeners != null) {
            for (AttachmentRequestListener l : reqListeners) {
                spiceMgr.addListenerIfPending(AttachmentsList.class, l.getRequest().getKey(), l);
            }
        }
    }

    public void onStop() {
        spiceMgr.shouldStop();
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the first pending request whose key matches, or null when none matches or nothing is
     * pending; StringUtils.equals also tolerates null keys.
     */
    public Request findRequest(@NonNull String key) {
        Request result = null;
        if (reqListeners != null && reqListeners.size() > 0) {
            for (AttachmentRequestListener l : reqListeners) {
                Request r = l.getRequest();
                if (StringUtils.equals(key, r.getKey())) {
                    result = r;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Builds a one-element list locally, with no request or listener, using the URI path as the
     * file name; a zero or negative duration throws.
     */
    public AttachmentsList addAudioAttachment(@NonNull Uri uri, @NonNull String format, long durationMs) {
        if (durationMs <= 0) throw new IllegalArgumentException("Must supply a positive duration");

        Attachment.Info info = new Attachment.Info();
        info.setDurationMs(durationMs);
        info.setFormat(format);
        info.setFileName(uri.getPath());

        Attachment att = new Attachment();
        att.setType("audio");
        att.setInfo(info);

        AttachmentsList attList = new AttachmentsList(1);
        attList.add(att);

        return attList;
    }

    public Request addImageAttachment(@NonNull Uri uri) {
        Request req = new Request(generateKey(), "image", uri);
        AttachmentRequestListener listener = new AttachmentRequestListener(req);

        if (reqListeners == null) reqListeners = new LinkedList<AttachmentRequestListener>();
        // Registered before execute, so the listener is tracked and saved even if the result comes
        // back quickly. ALWAYS_EXPIRED makes the request run instead of reusing a cached result.
        reqListeners.add(listener);

        spiceMgr.execute(new NewImageAttachmentRequest(context, uri), req.getKey(),
                DurationInMillis.ALWAYS_EXPIRED, listener);

        return req;
    }

    public Request addVideoAttachment(@NonNull Uri uri) {
        Request req = new Request(generateKey(), "video", uri);
        AttachmentRequestListener listener = new AttachmentRequestListener(req);

        if (reqListeners == null) reqListeners = new LinkedList<AttachmentRequestListener>();
        reqListeners.add(listener);

        spiceMgr.execute(new NewVideoAttachmentRequest(context, uri), req.getKey(),
                DurationInMillis.ALWAYS_EXPIRED, listener);

        return req;
    }

    public Request addGalleryAttachment(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        String mimeType = null;
        if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, scheme)) {
            mimeType = context.getContentResolver().getType(uri);
        } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, scheme)) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (ext != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }

        Request result;
        if (StringUtils.startsWithIgnoreCase(mimeType, "image/")) {
            result = addImageAttachment(uri);
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
            result = addVideoAttachment(uri);
        } else {
            TokKnoxLog.e(TAG, "Unsupported MIME type %s of URI %s!", mimeType, uri);
            result = null;
        }

        return result;
    }
}
