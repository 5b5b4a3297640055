package com.valrenex.tokknox.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.media.MediaType;

import org.apache.commons.lang3.StringUtils;

/**
 * A square preview of an attachment being composed, with a mark of its media type and a button
 * that removes it.
 */
public class AttachMediaView extends FrameLayout {

    public interface OnAttachMediaActionListener {
        void onDeleteClick(AttachMediaView view);

        void onContentClick(AttachMediaView view);
    }

    private ImageView preview;
    private ImageView mediaTypeMark;
    private OnAttachMediaActionListener listener;

    public AttachMediaView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_attach_media, this);
        preview = (ImageView) findViewById(R.id.preview);
        mediaTypeMark = (ImageView) findViewById(R.id.mediaType);

        preview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onContentClick(AttachMediaView.this);
                }
            }
        });
        findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onDeleteClick(AttachMediaView.this);
                }
            }
        });
    }

    /**
     * As wide as the list row is tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    public void setOnAttachMediaActionListener(OnAttachMediaActionListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the view as image, video or audio; any other type, or null, shows no mark.
     */
    public void setMediaType(String mediaType) {
        int resId = 0;
        if (StringUtils.equalsIgnoreCase(MediaType.IMAGE, mediaType)) {
            resId = R.drawable.preview_image;
        } else if (StringUtils.equalsIgnoreCase(MediaType.VIDEO, mediaType)) {
            resId = R.drawable.preview_video;
        } else if (StringUtils.equalsIgnoreCase(MediaType.AUDIO, mediaType)) {
            resId = R.drawable.media_mic;
        }
        mediaTypeMark.setImageResource(resId);
    }

    /**
     * Shows the image file of the file URI; null (audio, or an attachment still being prepared)
     * shows none.
     */
    public void loadPreview(Uri uri) {
        preview.setImageBitmap(null != uri ? BitmapFactory.decodeFile(uri.getPath()) : null);
    }
}
