/*
 * Shows a grid of media attachment previews and opens a tapped one in an external viewer app,
 * downloading it first when no cached copy exists. The preview list arrives as JSON in the
 * fragment arguments, is parsed into the inner adapter in onCreate, and is saved back together
 * with the per-item downloading flags and the pending tap position. Taps ask the attachment source
 * for a cached file or start a download. Its listener is registered only between onStart and
 * onStop, and it clears the item's spinner and launches the viewer when the arriving file matches
 * latestRequest. The first onStart after creation re-requests items still flagged as downloading,
 * or opens those already in the cache.
 */
package com.valrenex.blast.feed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.blast.R;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttachmentsCatalogFragment extends Fragment {
    private static final String TAG = "AttCatalogFrag";

    /**
     * Used as the key for both the fragment arguments and the saved instance state, so onCreate
     * reads the JSON list the same way from either bundle.
     */
    private static final String ARGS_KEY_ATTACHMENT_PREVIEWS = "ArgsKey.Attachments";

    private static final String STATE_KEY_DOWNLOADING_INDICES = "StateKey.downloadingIndices";
    private static final String STATE_KEY_LATEST_REQUEST = "StateKey.latestRequest";

    private PauseOnScrollListener pauseOnScrollListener;

    private Gson gson = new Gson();

    private MyAdapter myAdapter;

    private AttachmentsSource attSource;
    private AttachmentsSource.AttachmentsSourceListener attSourceListener;

    /**
     * Set after the first onStart pass over the downloading flags so that later starts of the same
     * instance do not request them again; it is not saved, so a recreated fragment runs the pass
     * once more.
     */
    private boolean attSourceListenersAdded;

    /**
     * Adapter position of the most recently tapped item whose download is pending, or -1 for none;
     * only this item is opened automatically when its file arrives.
     */
    private int latestRequest = -1;

    public static AttachmentsCatalogFragment newInstance(@NonNull List<FeedEntry.PreviewInfo> attachments) {
        if (attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment");
        }

        Bundle args = new Bundle();
        // The list is stored as a JSON string; onCreate and onSaveInstanceState convert it back
        // and forth with the same Gson mapping.
        args.putString(ARGS_KEY_ATTACHMENT_PREVIEWS, new Gson().toJson(attachments));

        AttachmentsCatalogFragment frag = new AttachmentsCatalogFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getActivity().getResources();
        int colMargin = res.getDimensionPixelSize(R.dimen.fragment_attachments_catalog_column_spacing);
        int numCols = getOptimalNumberOfColumns(res);
        int width = res.getDisplayMetrics().widthPixels;
        // Splits the screen width into equal square cells with numCols + 1 gaps, one at each edge
        // and one between each pair, e.g. 1080 px, 16 px spacing and 3 columns give (1080 - 4 *
        // 16) / 3 = 338 px after truncation.
        int previewSize = (int) ((float) (width - (numCols + 1) * colMargin) / numCols);

        myAdapter = new MyAdapter(previewSize);

        String json = null;
        boolean[] status = null;

        // A fresh fragment reads only its arguments, while a recreated one reads saved state,
        // which also holds the downloading flags and the pending tap.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                json = args.getString(ARGS_KEY_ATTACHMENT_PREVIEWS);
            }
        }
        else {
            json = savedInstanceState.getString(ARGS_KEY_ATTACHMENT_PREVIEWS);
            status = savedInstanceState.getBooleanArray(STATE_KEY_DOWNLOADING_INDICES);
            latestRequest = savedInstanceState.getInt(STATE_KEY_LATEST_REQUEST, -1);
        }

        if (json == null) {
            throw new IllegalArgumentException("Missing attachments list from fragment arguments or saved instance state");
        }

        // The anonymous TypeToken subclass keeps the generic element type for Gson; setPreviews
        // allocates a new all-false flag array, so restored flags must be applied after it.
        myAdapter.setPreviews(gson.<List<FeedEntry.PreviewInfo>>fromJson(json, new TypeToken<List<FeedEntry.PreviewInfo>>(){}.getType()));

        if (status != null) {
            myAdapter.setDownloadingStatus(status);
        }

        attSource = new SpiceAttachmentsSource(getActivity());
        attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(AttachmentsSource source, String fileName, String pathToDownloadedFile) {
                // The arriving file is opened only if its name matches the item at latestRequest;
                // otherwise it belongs to an earlier tap that was superseded, so only its spinner
                // is cleared.
                if ((-1 != latestRequest) &&
                        StringUtils.equals(((FeedEntry.PreviewInfo) myAdapter.getItem(latestRequest)).mediaFileName, fileName)) {
                    FeedEntry.PreviewInfo pvInfo = (FeedEntry.PreviewInfo) myAdapter.getItem(latestRequest);
                    displayAttachment(Uri.parse("file://" + pathToDownloadedFile), pvInfo.mediaType);
                    myAdapter.setDownloading(fileName, false);
                    latestRequest = -1;
                }
                else {
                    myAdapter.setDownloading(fileName, false);
                    TokKnoxLog.i(TAG, "Previously selected attachment downloaded.");
                }


            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String fileName) {
                // A missing file clears the item's spinner and drops latestRequest when it points
                // at that file; the error toast is shown for any missing file.
                myAdapter.setDownloading(fileName, false);
                if ((-1 != latestRequest) &&
                        StringUtils.equals(((FeedEntry.PreviewInfo) myAdapter.getItem(latestRequest)).mediaFileName, fileName)) {
                    latestRequest = -1;
                }

                Toast.makeText(getActivity(), R.string.error_msg_download_attachment, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * A screenWidthDp of 0 means the width is undefined and falls back to 3 columns; otherwise
     * e.g. 600 dp gives 3, 800 dp gives 4 and 1024 dp gives 5.
     */
    private int getOptimalNumberOfColumns(Resources res) {
        int widthDp = res.getConfiguration().screenWidthDp;
        if (widthDp == 0) {
            return 3;
        }

        if (widthDp < 720) {
            return 3;
        }
        else if (widthDp < 900) {
            return 4;
        }
        else {
            return 5;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<FeedEntry.PreviewInfo> previews = myAdapter.getPreviews();
        if (previews != null) {
            outState.putString(ARGS_KEY_ATTACHMENT_PREVIEWS, gson.toJson(previews));
        }

        boolean[] status = myAdapter.getDownloadingStatus();
        if (status != null) {
            outState.putBooleanArray(STATE_KEY_DOWNLOADING_INDICES, status);
        }

        // Stored only when a tap is pending, since onCreate reads this key with -1 as the default.
        if (-1 != latestRequest) {
            outState.putInt(STATE_KEY_LATEST_REQUEST, latestRequest);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachments_catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AbsListView listView = (AbsListView) view.findViewById(android.R.id.list);

        // Created once and kept across view recreation; with the Universal Image Loader arguments
        // false and true, image loading pauses during a fling but not during a plain scroll.
        if (pauseOnScrollListener == null) {
            pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);
        }
        listView.setOnScrollListener(pauseOnScrollListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedEntry.PreviewInfo pvInfo = (FeedEntry.PreviewInfo) myAdapter.getItem(position);

                if (StringUtils.isBlank(pvInfo.mediaFileName)) {
                    Toast.makeText(getActivity(), R.string.error_msg_media_file_missing, Toast.LENGTH_LONG).show();
                }
                else {
                    // A cache hit opens the file at once and leaves the flags and latestRequest
                    // untouched.
                    File cachedCopy = attSource.getCacheCopy(pvInfo.mediaFileName, pvInfo.mediaType);
                    if (cachedCopy != null) {
                        displayAttachment(Uri.fromFile(cachedCopy), pvInfo.mediaType);
                    }
                    else {
                        // A new tap replaces any earlier pending position, so an older download
                        // that finishes later only clears its spinner.
                        latestRequest = position;
                        myAdapter.setDownloading(position, true);
                        attSource.download(pvInfo.mediaFileName, pvInfo.mediaType);
                        Toast.makeText(getActivity(), R.string.progress_msg_download_attachment, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        listView.setAdapter(myAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered before the source starts, and onStop reverses both steps in
        // the opposite order.
        attSource.addListener(attSourceListener);
        ((SpiceAttachmentsSource) attSource).start();

        // On the first start, each item still flagged as downloading is checked: a cached copy
        // means it finished elsewhere, so its flag is cleared and it is opened only if it was the
        // pending tap; otherwise the download is requested again.
        if (!attSourceListenersAdded) {
            int i = 0;
            for (boolean downloading : myAdapter.getDownloadingStatus()) {
                if (downloading) {
                    FeedEntry.PreviewInfo pvInfo = (FeedEntry.PreviewInfo) myAdapter.getItem(i);
                    File cachedCopy = attSource.getCacheCopy(pvInfo.mediaFileName, pvInfo.mediaType);
                    if (cachedCopy != null) {
                        myAdapter.setDownloading(i, false);
                        if (i == latestRequest) {
                            latestRequest = -1;
                            displayAttachment(Uri.fromFile(cachedCopy), pvInfo.mediaType);
                        }
                    }
                    else {
                        attSource.download(pvInfo.mediaFileName, pvInfo.mediaType);
                    }
                }

                ++i;
            }

            // A single refresh after the loop covers every flag changed inside it.
            myAdapter.notifyDataSetChanged();

            attSourceListenersAdded = true;
        }
    }

    @Override
    public void onStop() {
        ((SpiceAttachmentsSource) attSource).stop();
        attSource.removeListener(attSourceListener);

        super.onStop();
    }

    /**
     * Displays an attachment
     *
     * @param uri to the attachment that is to be displayed
     * @param mediaType of the attachment
     */
    private void displayAttachment(Uri uri, String mediaType) {
        // Maps the media type, ignoring case, onto a wildcard MIME type; any other value,
        // including null, throws IllegalArgumentException before an intent is sent.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);

        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            viewIntent.setDataAndType(uri, "image/*");
        }
        else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            viewIntent.setDataAndType(uri, "video/*");
        }
        else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
            viewIntent.setDataAndType(uri, "audio/*");
        }
        else {
            throw new IllegalArgumentException("Unsupported media type of " + mediaType);
        }

        PackageManager pm = getActivity().getPackageManager();
        // Checking for a handling activity first avoids the ActivityNotFoundException that
        // startActivity would throw and shows a toast instead.
        List<ResolveInfo> activities = pm.queryIntentActivities(viewIntent, 0);
        if (activities.size() > 0) {
            startActivity(viewIntent);
        }
        else {
            Toast.makeText(getActivity(), R.string.error_msg_view_attachment_app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the preview list and a parallel downloading array of the same length; each cell is a
     * square of previewSize pixels.
     */
    private class MyAdapter extends BaseAdapter {
        private int previewSize;

        private List<FeedEntry.PreviewInfo> previews;

        private boolean[] downloading;

        public MyAdapter(int previewSize) {
            this.previewSize = previewSize;
        }

        public void setPreviews(List<FeedEntry.PreviewInfo> previews) {
            this.previews = previews;

            // An empty or null list leaves the flag array null rather than zero-length.
            if (previews == null || previews.size() == 0) {
                downloading = null;
            }
            else {
                downloading = new boolean[previews.size()];
            }

            notifyDataSetChanged();
        }

        public List<FeedEntry.PreviewInfo> getPreviews() {
            return previews;
        }

        public boolean[] getDownloadingStatus() {
            return downloading;
        }

        public void setDownloadingStatus(boolean[] status) {
            // Copies the given array so later changes to the caller's array do not reach the
            // adapter.
            downloading = Arrays.copyOf(status, status.length);
            notifyDataSetChanged();
        }

        /**
         * Linear search for the first preview with this file name, e.g. names [a, b, c] and "b"
         * give index 1, while "z" runs i to 3, equal to the size, so nothing is changed.
         */
        public void setDownloading(@NonNull String mediaFileName, boolean value) {
            int i = 0;

            for (FeedEntry.PreviewInfo info : previews) {
                if (StringUtils.equals(info.mediaFileName, mediaFileName)) {
                    break;
                }
                ++i;
            }

            if (i < previews.size()) {
                downloading[i] = value;
                notifyDataSetChanged();
            }
        }

        public void setDownloading(int position, boolean value) {
            downloading[position] = value;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (previews != null ? previews.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return previews.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no identity of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly created cells get layout params; recycled ones keep theirs, and every
            // cell has each field rebound, including the spinner, so no state leaks between
            // positions.
            if (null == convertView) {
                convertView = new MediaAttachmentPreview(parent.getContext());

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(previewSize, previewSize);
                convertView.setLayoutParams(params);
            }

            MediaAttachmentPreview cell = (MediaAttachmentPreview) convertView;
            FeedEntry.PreviewInfo pvInfo = previews.get(position);
            cell.setMediaType(pvInfo.mediaType);
            cell.setPreview(pvInfo.previewFileName);
            cell.setDuration(pvInfo.duration);

            cell.showProgress(downloading[position]);

            return convertView;
        }
    }


}
