/*
 * Maps each file name and media type to a path under the external cache, or the internal cache
 * when there is none, of the form attachments/<lowercased type, or file>/<base name>. getCacheCopy
 * returns that path only when a file exists there. download runs a DownloadRequest through a
 * SpiceManager bound to MessagingApiService and tells every registered listener the outcome. The
 * listeners are held in a copy-on-write list, so a listener may add or remove listeners while it
 * is being called.
 */
package com.valrenex.tokknox.storage.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.storage.model.AttachmentsSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Attachments downloaded through RoboSpice from the server's files into the app's cache, one
 * folder per media type (the external cache when there is one, so that viewer apps can open
 * them). Downloads can only run between start() and stop(). Listeners are called on the main
 * thread.
 */
public class SpiceAttachmentsSource implements AttachmentsSource {
    private Context context;
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    private List<AttachmentsSourceListener> listeners = new CopyOnWriteArrayList<>();

    public SpiceAttachmentsSource(@NonNull Context context) {
        this.context = context;
    }

    public void start() {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    @Override
    public void addListener(@NonNull AttachmentsSourceListener l) {
        // Duplicate adds are ignored, so each listener is called once per finished download.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull AttachmentsSourceListener l) {
        listeners.remove(l);
    }

    @Override
    public File getCacheCopy(@NonNull String fileName, String mediaType) {
        File file = getCacheFile(fileName, mediaType);
        // isFile is false both for a missing path and for a directory, so either case counts as
        // not downloaded.
        return file.isFile() ? file : null;
    }

    @Override
    public void download(@NonNull final String fileName, String mediaType) {
        // The target is computed here with the same rule that getCacheCopy uses, so the downloaded
        // file lands exactly where later lookups check.
        spiceMgr.execute(new DownloadRequest(fileName, getCacheFile(fileName, mediaType)), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // Every registered listener is told of every download, not just the caller's;
                // fileName tells which download it is.
                for (AttachmentsSourceListener l : listeners) {
                    l.onAttachmentNotFound(SpiceAttachmentsSource.this, fileName);
                }
            }

            @Override
            public void onRequestSuccess(String path) {
                for (AttachmentsSourceListener l : listeners) {
                    l.onAttachmentDownloaded(SpiceAttachmentsSource.this, fileName, path);
                }
            }
        });
    }

    private File getCacheFile(String fileName, String mediaType) {
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        // For example, the name "docs/b.jpg" with type "Image" maps to attachments/image/b.jpg,
        // and a null type maps to attachments/file/b.jpg. getName drops any folders in the name,
        // so the file stays inside dir.
        File dir = new File(new File(root, "attachments"), mediaType != null ? mediaType.toLowerCase() : "file");
        return new File(dir, new File(fileName).getName());
    }

    /**
     * Fetches the file into a temporary file beside the target, then renames it, so that a broken
     * download never passes for a cached copy. The result is the file's path.
     */
    private static class DownloadRequest extends TokKnoxApiRequest<String> {
        private String fileName;
        private File target;

        DownloadRequest(String fileName, File target) {
            super(String.class);
            this.fileName = fileName;
            this.target = target;
        }

        @Override
        protected void buildRequest(Request.Builder builder) {
            try {
                // URLEncoder turns spaces into "+", which a URL path reads literally, so they are
                // changed to %20. For example, "my file.jpg" becomes files/my%20file.jpg. A
                // literal "+" is already encoded as %2B, so only spaces are affected.
                builder.url(serverBaseUrl + "files/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            } catch (IOException e) {
                // buildRequest cannot throw checked exceptions, so the encoding error is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String loadDataFromNetwork() throws Exception {
            // executeRequest throws on a non-success status, so only a successful response body
            // reaches the copy below.
            Response response = executeRequest();

            File dir = target.getParentFile();
            // mkdirs covers the first download of a media type, when its folder does not exist
            // yet.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't make the folder " + dir);
            }
            // The temporary file sits in the target's own folder, so the rename below stays within
            // one file system.
            File tmp = File.createTempFile("download", ".tmp", dir);
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // When the rename fails, the temporary file is deleted so that partial files do not
            // build up, and the IOException reaches onRequestFailure, which listeners receive as
            // onAttachmentNotFound.
            if (!tmp.renameTo(target)) {
                tmp.delete();
                throw new IOException("Can't keep the download as " + target);
            }
            return target.getPath();
        }
    }
}
