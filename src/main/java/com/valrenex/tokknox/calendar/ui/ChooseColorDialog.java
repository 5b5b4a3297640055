/*
 * Shows a grid of color swatches read from a resource array, puts a check icon on the selected
 * one, and reports the chosen color to the hosting activity when OK is pressed. onCreate builds
 * the palette and the adapter and selects the color passed to newInstance, or the color restored
 * from saved state. onCreateDialog binds that adapter to the grid, and onSaveInstanceState stores
 * the selected color value rather than its position. The host activity must implement
 * OnColorSelectedListener, because onAttach casts it. Cancel closes the dialog without a callback.
 */
package com.valrenex.tokknox.calendar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrenex.tokknox.R;

public class ChooseColorDialog extends DialogFragment {
    /**
     * One key serves both the creation argument and the saved state, so onCreate reads whichever
     * source applies under the same name.
     */
    private static final String ARGS_KEY_SELECTED_COLOR = "ArgsKey.selectedColor";

    /**
     * Implemented by the host activity and called only from the OK button, with the color value of
     * the checked swatch.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(final ChooseColorDialog dialog, final int pickedColor);
    }

    /**
     * The initial color goes into the arguments because the framework recreates the fragment
     * through the no-argument constructor, and the arguments are kept across that recreation.
     */
    public static ChooseColorDialog newInstance(final int selectedColor) {
        Bundle       args = new Bundle();
        args.putInt(ARGS_KEY_SELECTED_COLOR, selectedColor);

        ChooseColorDialog frag = new ChooseColorDialog();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Inner adapter that holds the palette and the index of the checked swatch, which starts at 0.
     */
    private class ColorSampleAdapter extends BaseAdapter {
        private int[] theColors;

        private int selection;

        public ColorSampleAdapter(final int[] colors) {
            this.theColors = colors;
        }

        /**
         * Returns a color value, not a position; the OK handler and onSaveInstanceState both rely
         * on this.
         */
        public int getSelectedColor() {
            return theColors[selection];
        }

        /**
         * Called on taps; rejects positions outside the palette, and notifyDataSetChanged redraws
         * the grid so the check icon moves.
         */
        public void setSelection(final int pos) {
            if (pos < 0 || pos >= theColors.length) throw new IllegalArgumentException("pos out of range");
            this.selection = pos;
            notifyDataSetChanged();
        }

        /**
         * Linear search for the first swatch equal to the color, so with duplicate colors the
         * first one wins. With palette [red, green, blue], green gives index 1; a color not in the
         * palette falls back to index 0. The chosen index is returned.
         */
        public int setSelectedColor(final int color) {
            int  pos   = 0;
            int  size  = getCount();
            boolean found = false;

            while (!found && pos < size) {
                if (color == theColors[pos]) {
                    found = true;
                }
                else {
                    pos++;
                }
            }

            if (found) {
                this.selection = pos;
            }
            else {
                this.selection = 0;
            }

            notifyDataSetChanged();
            return this.selection;
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        // Implementation of BaseAdapter
        //////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public int getCount() {
            return theColors.length;
        }

        @Override
        public Object getItem(int position) {
            return theColors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A view is built only when there is no recycled one; recycled views already carry the
            // background and scale type.
            if (convertView == null) {
                ImageView imgBtn = new ImageView(parent.getContext());
                imgBtn.setScaleType(ImageView.ScaleType.CENTER);
                imgBtn.setBackgroundResource(R.drawable.calendar_color_sample);
                convertView = imgBtn;
            }

            ImageView imgBtn = (ImageView)convertView;

            // The icon is set or cleared on every bind because a recycled view may still show the
            // check from another position.
            if (position == this.selection) {
                imgBtn.setImageResource(R.drawable.ic_action_done);
            }
            else {
                imgBtn.setImageDrawable(null);
            }

            // SRC_ATOP paints the swatch color only over the background's opaque pixels, so the
            // drawable keeps its shape while taking the color.
            imgBtn.getBackground().setColorFilter(this.theColors[position], PorterDuff.Mode.SRC_ATOP);
            return imgBtn;
        }
    }

    /**
     * Set in onAttach from the host activity.
     */
    private OnColorSelectedListener onColorSelectedListener;

    /**
     * Null until onCreate, which runs before onCreateDialog, so the grid and the OK handler find
     * it filled.
     */
    private ColorSampleAdapter adapter;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the listener.
        this.onColorSelectedListener = (OnColorSelectedListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedArray arr = getActivity().getResources().obtainTypedArray(R.array.calendar_colors);
        int        count = arr.length();
        int [] colors = new int[count];
        // getColor yields 0 for an entry that has no color value.
        for (int i = 0; i < count; i++) colors[i] = arr.getColor(i, 0);
        arr.recycle();

        int selectedColor = 0;
        // A fresh start reads the argument; after recreation the saved state holds the last color
        // picked, which may differ from the original argument.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                selectedColor = args.getInt(ARGS_KEY_SELECTED_COLOR, 0);
            }
        }
        else {
            selectedColor = savedInstanceState.getInt(ARGS_KEY_SELECTED_COLOR, 0);
        }

        this.adapter = new ColorSampleAdapter(colors);
        // A color missing from the palette selects the first swatch.
        this.adapter.setSelectedColor(selectedColor);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Use the builder to create the dialog class
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated without a parent because the AlertDialog hosts the view through setView.
        final View      layout  = getActivity().getLayoutInflater().inflate(R.layout.dialog_calendar_color, null);
        final GridView samples = (GridView)layout.findViewById(R.id.samples);
        samples.setAdapter(this.adapter);
        samples.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only moves the check mark; nothing is reported until OK is pressed.
                ChooseColorDialog.this.adapter.setSelection(position);
            }
        });

        builder.setTitle(R.string.dialog_choose_color_title)
               .setView(layout)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int which) {
                                          // Reports whatever swatch is checked at the moment OK is
                                          // pressed.
                                          onColorSelectedListener.onColorSelected(ChooseColorDialog.this, ChooseColorDialog.this.adapter.getSelectedColor());
                                      }
                                  }
               )
               .setNegativeButton(android.R.string.cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.adapter != null) {
            // Stores the color, not the index, so onCreate maps it back to a position through
            // setSelectedColor.
            outState.putInt(ARGS_KEY_SELECTED_COLOR, this.adapter.getSelectedColor());
        }
    }
}
