package com.valrenex.tokknox.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.media.MediaType;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The preview of an attachment: its preview image (or a placeholder of its media type), a play
 * mark and the duration of a clip, and a spinner while it downloads.
 */
public class MediaAttachmentPreview extends FrameLayout {
    private ImageView image;
    private ImageView playMark;
    private TextView duration;
    private ProgressBar progress;
    private String mediaType;

    public MediaAttachmentPreview(Context context) {
        this(context, null);
    }

    public MediaAttachmentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setMinimumHeight(Math.round(96 * density));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        playMark = new ImageView(context);
        playMark.setImageResource(R.drawable.media_play_mark);
        addView(playMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        duration = new TextView(context);
        duration.setTextColor(Color.WHITE);
        duration.setBackgroundColor(0x99000000);
        int padding = Math.round(4 * density);
        duration.setPadding(padding, 0, padding, 0);
        addView(duration, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int spinnerSize = Math.round(36 * density);
        addView(progress, new LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER));

        setMediaType(null);
        setDuration(0);
        showProgress(false);
    }

    /**
     * Video and audio get the play mark; the media type also picks the placeholder image.
     */
    public void setMediaType(String type) {
        mediaType = type;
        boolean clip = StringUtils.equalsIgnoreCase(type, MediaType.VIDEO) || StringUtils.equalsIgnoreCase(type, MediaType.AUDIO);
        playMark.setVisibility(clip ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the server's preview file, or the media type's placeholder without one.
     */
    public void setPreview(String previewFileName) {
        if (StringUtils.isNotBlank(previewFileName)) {
            ThumbnailUtils.loadPreview(getContext(), previewFileName, image);
        } else {
            image.setImageResource(StringUtils.equalsIgnoreCase(mediaType, MediaType.AUDIO)
                    ? R.drawable.media_audio_placeholder : R.drawable.media_preview_placeholder);
        }
    }

    /**
     * Like setPreview, but an image without a preview file shows the image itself.
     */
    public void setPreviewAndOriginal(String previewFileName, String mediaFileName) {
        if (StringUtils.isBlank(previewFileName) && StringUtils.equalsIgnoreCase(mediaType, MediaType.IMAGE)) {
            setPreview(mediaFileName);
        } else {
            setPreview(previewFileName);
        }
    }

    /**
     * @param durationMs The clip's length in milliseconds; 0 or less hides it.
     */
    public void setDuration(long durationMs) {
        if (durationMs > 0) {
            long seconds = durationMs / 1000;
            duration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
