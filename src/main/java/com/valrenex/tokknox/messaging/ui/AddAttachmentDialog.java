/*
 * Shows a list dialog of attachment sources, each row with an icon at its left, and reports the
 * chosen source to the hosting activity as one of the SOURCE_ constants. The host is captured in
 * onAttach and must implement OnSourceSelectedListener. On devices with neither a back nor a front
 * camera, the list is cut down to the voice and gallery rows. The click handler then maps the row
 * position back to the full-list constant.
 */
package com.valrenex.tokknox.messaging.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrenex.tokknox.R;

public class AddAttachmentDialog extends DialogFragment {

    public interface OnSourceSelectedListener {

        /**
         * These values are both row positions in the full list and indexes into the source strings
         * and ICON_RES_IDS, so those arrays must follow this order.
         */
        int SOURCE_VOICE = 0;
        int SOURCE_VIDEO = 1;
        int SOURCE_PHOTO = 2;
        int SOURCE_GALLERY = 3;

        void onSourceSelected(AddAttachmentDialog dialog, int source);
    }

    private static class AttachmentChoicesAdapter extends ArrayAdapter<String> {

        /**
         * Parallel to the choices: the icon for row n is icons[n].
         */
        private int[] icons;
        private int padding;

        public AttachmentChoicesAdapter(Context context, String[] choices, int[] icons) {
            super(context, android.R.layout.select_dialog_item, choices);
            this.icons = icons;

            Resources res = context.getResources();
            // Converts 4dp to pixels for the current density, e.g. 8 px at a density of 2.0.
            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, res.getDisplayMetrics());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // Set left-side icons
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
            text.setCompoundDrawablePadding(padding);

            return v;
        }
    }

    /**
     * Indexed by the SOURCE_ constants: voice, video, photo, gallery.
     */
    private static final int[] ICON_RES_IDS = {
            R.drawable.media_mic,
            R.drawable.preview_video,
            R.drawable.media_camera,
            R.drawable.preview_image,
    };

    private OnSourceSelectedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the listener.
        listener = (OnSourceSelectedListener) activity;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        PackageManager pkgMgr = getActivity().getPackageManager();
        boolean hasCamera = pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

        String[] sources = getActivity().getResources().getStringArray(R.array.dialog_add_attachment);
        final AttachmentChoicesAdapter adapter;
        // Without any camera, only the voice and gallery entries are shown.
        if (hasCamera) {
            adapter = new AttachmentChoicesAdapter(getActivity(), sources, ICON_RES_IDS);
        } else {
            adapter = new AttachmentChoicesAdapter(getActivity(),
                    new String[] {sources[OnSourceSelectedListener.SOURCE_VOICE],
                            sources[OnSourceSelectedListener.SOURCE_GALLERY]},
                    new int[] {ICON_RES_IDS[OnSourceSelectedListener.SOURCE_VOICE],
                            ICON_RES_IDS[OnSourceSelectedListener.SOURCE_GALLERY]});
        }

        builder.setTitle(R.string.dialog_add_attachment_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a camera, the row position already equals the constant.
                        if (hasCamera) {
                            listener.onSourceSelected(AddAttachmentDialog.this, which);
                        } else {
                            // Only two rows exist here, so row 0 is voice and row 1 is gallery;
                            // tapping the second row reports SOURCE_GALLERY (3), not 1.
                            listener.onSourceSelected(AddAttachmentDialog.this, which == 0 ?
                                    OnSourceSelectedListener.SOURCE_VOICE : OnSourceSelectedListener.SOURCE_GALLERY);
                        }
                    }
                });
        return builder.create();
    }
}
