/*
 * A centred row holding a spinner and a text label, only one of which is visible at a time. The
 * constructor builds both children in code and starts in the idle state. setLoading swaps which
 * child shows and turns clicks off while loading.
 */
package com.valrenex.tokknox.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A "load more" row for the end of a list: its text, or a spinner while loading, during which it
 * takes no clicks.
 */
public class LoadMoreButton extends LinearLayout {
    private TextView text;
    private ProgressBar progress;

    public LoadMoreButton(Context context) {
        this(context, null);
    }

    public LoadMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // Sizes are given in dp and converted to pixels. For example, 12 dp of padding at density
        // 2.0 gives 24 px.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        int spinnerSize = Math.round(24 * getResources().getDisplayMetrics().density);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        addView(progress, new LayoutParams(spinnerSize, spinnerSize));

        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts idle: text visible, spinner gone, and the row clickable.
        setLoading(false);
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }


    public void setTextColor(ColorStateList colors) {
        text.setTextColor(colors);
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        text.setVisibility(loading ? View.GONE : View.VISIBLE);
        // Both enabled and clickable are cleared, so taps during loading are ignored until
        // setLoading(false).
        setEnabled(!loading);
        setClickable(!loading);
    }
}
