/*
 * Shows the home screen background as a center-cropped ImageView built in code and tells a
 * HomeFragment parent which image it chose. onViewCreated decodes the custom image from
 * app-private storage when that file exists; otherwise it falls back to the default drawable. It
 * then calls the matching parent callback.
 */
package com.valrenex.tokknox.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.dashboard.HomeFragment;

import java.io.File;

/**
 * The home screen's wallpaper: the custom image saved at {@link #getCustomWallpaperFile} when there
 * is one, else the default. It tells the parent {@link HomeFragment} which one it shows.
 */
public class WallpaperFragment extends Fragment {

    /**
     * @return Where the custom wallpaper image is kept.
     */
    public static File getCustomWallpaperFile(@NonNull Context context) {
        return new File(context.getFilesDir(), "wallpaper");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(getActivity());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        File file = getCustomWallpaperFile(getActivity());
        // A missing file and a file BitmapFactory cannot decode both give null, so an unreadable
        // custom image also falls back to the default.
        Bitmap custom = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        // When the parent is not a HomeFragment, home is null and the wallpaper is shown without
        // any callback.
        HomeFragment home = getParentFragment() instanceof HomeFragment ? (HomeFragment) getParentFragment() : null;
        if (custom != null) {
            ((ImageView) view).setImageBitmap(custom);
            if (home != null) {
                home.onCustomWallpaperLoaded();
            }
        } else {
            ((ImageView) view).setImageResource(R.drawable.wallpaper_default);
            if (home != null) {
                home.onDefaultWallpaperLoaded();
            }
        }
    }
}
