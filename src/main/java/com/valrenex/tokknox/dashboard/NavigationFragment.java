/*
 * Builds the dashboard's navigation page: an avatar view and a row of module buttons made from a
 * dashboard passed as JSON in the arguments. The button style lives in the buttonStyle field and
 * survives recreation through the saved state. setButtonStyle can be called at any time: before
 * the view exists it only stores the style, and onCreateView applies it once the buttons are made.
 * A tap is passed to the hosting activity only if it implements OnModuleSelectedListener at that
 * moment.
 */
package com.valrenex.tokknox.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ThumbnailUtils;

/**
 * The dashboard's navigation page: the signed-in user's avatar and a button for each module of the
 * dashboard, drawn in the given {@link ButtonStyle}. A tapped module goes to the activity when it
 * implements {@link OnModuleSelectedListener}.
 */
public class NavigationFragment extends Fragment {
    private static final String ARGS_KEY_DASHBOARD = "ArgsKey.dashboard";
    private static final String ARGS_KEY_BUTTON_STYLE = "ArgsKey.buttonStyle";

    /** How the module buttons are drawn: solid, or see-through over a custom wallpaper. */
    public enum ButtonStyle {
        DEFAULT,
        SEMI_TRANSPARENT
    }

    public interface OnModuleSelectedListener {
        void onModuleSelected(@NonNull NavigationFragment fragment, @NonNull Module module);
    }

    /**
     * The dashboard is stored as a Gson JSON string and the style as its ordinal, so reordering
     * ButtonStyle changes what stored arguments and saved states mean.
     */
    public static NavigationFragment newInstance(Organization.Dashboard dashboard, ButtonStyle buttonStyle) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_DASHBOARD, new Gson().toJson(dashboard));
        args.putInt(ARGS_KEY_BUTTON_STYLE, buttonStyle.ordinal());
        NavigationFragment frag = new NavigationFragment();
        frag.setArguments(args);
        return frag;
    }

    private ButtonStyle buttonStyle;
    private ImageView avatarView;
    private LinearLayout buttonsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is read before the arguments, so a style changed through setButtonStyle
        // outlives recreation; on first creation only the arguments have it, and DEFAULT is used
        // when the key is absent.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        buttonStyle = ButtonStyle.values()[state.getInt(ARGS_KEY_BUTTON_STYLE, ButtonStyle.DEFAULT.ordinal())];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARGS_KEY_BUTTON_STYLE, buttonStyle.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation, container, false);
        avatarView = (ImageView) layout.findViewById(R.id.avatar);
        buttonsLayout = (LinearLayout) layout.findViewById(R.id.moduleButtons);

        // The dashboard is parsed from the arguments again on each view creation; with a null
        // dashboard or no modules no buttons are added and only the avatar shows.
        Organization.Dashboard dashboard = new Gson().fromJson(getArguments().getString(ARGS_KEY_DASHBOARD), Organization.Dashboard.class);
        if (dashboard != null && dashboard.getModules() != null) {
            for (final Module module : dashboard.getModules()) {
                // One button per module, added in the order getModules returns them, with white
                // text so it reads on either background color.
                Button button = new Button(getActivity());
                button.setText(module.getName());
                button.setTextColor(Color.WHITE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is checked at click time, not at creation, so taps are
                        // ignored in an activity that doesn't implement the listener.
                        if (getActivity() instanceof OnModuleSelectedListener) {
                            ((OnModuleSelectedListener) getActivity()).onModuleSelected(NavigationFragment.this, module);
                        }
                    }
                });
                buttonsLayout.addView(button);
            }
        }
        // Colors the buttons just added with the style read in onCreate or set earlier.
        setButtonStyle(buttonStyle);
        refreshUserAvatar();
        return layout;
    }

    public void setButtonStyle(ButtonStyle style) {
        buttonStyle = style;
        // buttonsLayout is null until onCreateView runs; the stored style is applied there.
        // SEMI_TRANSPARENT picks the see-through color, and any other style picks the default
        // color.
        if (buttonsLayout != null) {
            int color = getResources().getColor(ButtonStyle.SEMI_TRANSPARENT == style
                    ? R.color.dashboard_button_semi_transparent : R.color.dashboard_button_default);
            for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                buttonsLayout.getChildAt(i).setBackgroundColor(color);
            }
        }
    }

    /**
     * Loads the signed-in user's avatar again, as after the user changed it.
     */
    public void refreshUserAvatar() {
        Session session = Session.getCurrent();
        // Does nothing before the view exists or when no session is signed in.
        if (avatarView != null && session != null) {
            ThumbnailUtils.loadUserAvatar(getActivity(), session.getUserId(), avatarView);
        }
    }
}
