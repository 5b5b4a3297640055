/*
 * Shows the navigation drawer list for the current session's organization and reports drawer
 * choices to the host activity through NavigationDrawerCallbacks. onStart registers a listener on
 * an OrgInfoSource and asks it to load the session's organization id. Each loaded organization
 * yields an event name and a new NavigationAdapter, which is attached to the ListView built in
 * onCreateView. While cacheLoaded is false, onStart passes true as the second load argument; the
 * first result or cache miss sets the flag and triggers a load with false. Row clicks go to
 * selectItem, which maps positions to the header, a module, settings or help, and onStop undoes
 * onStart's registration.
 */
package com.valrenex.blast.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrenex.blast.R;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    private static final String TAG = "NavDrawerFragment";

    private ListView mDrawerListView;

    /**
     * Index of the checked row. 0 is the header row, so modules start at 1. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private int mCurrentSelectedPosition = 0;

    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    /**
     * False until the first organization result or cache miss arrives. After that, onStart passes
     * false to load, and the loaded listener no longer issues its own follow-up load.
     */
    private boolean cacheLoaded;
    private NavigationAdapter adapter;
    /**
     * Null until an organization loads. After that it holds the localized name, or the
     * organization's plain event name when no usable localized name exists.
     */
    private String eventName;

    public NavigationDrawerFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }

        selectItem(mCurrentSelectedPosition);

        this.orgInfoSource = new SpiceOrgInfoSource(getActivity());
        this.orgInfoSourceListener =
                new OrgInfoSource.SimpleOrgInfoSourceListener() {
                    @Override
                    public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
                        // The name is chosen through LocalizedText.getTextWithCurrentLocale, with
                        // Locale.US passed as the second argument. A null or empty list goes
                        // straight to the plain-name fallback below.
                        List<LocalizedText> localizedNames = org.getExtras().event.localizedNames;
                        eventName = null;
                        if(localizedNames != null && !localizedNames.isEmpty()) {
                            LocalizedText localizedText = LocalizedText.getTextWithCurrentLocale(localizedNames, Locale.US);
                            if(localizedText != null) {
                                eventName = localizedText.getText();
                            }
                        }

                        // eventName is cleared above, so a later org with no usable names gets
                        // its plain name rather than an earlier load's localized one.
                        if(StringUtils.isBlank(eventName)) {
                            eventName = org.getExtras().event.name;
                        }
                        // A new adapter is built on every load. The list is updated only if the
                        // view already exists, and re-checking the saved position keeps the
                        // highlighted row after the adapter swap.
                        adapter = new NavigationAdapter(org, true);
                        if(mDrawerListView != null) {
                            mDrawerListView.setAdapter(adapter);
                            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
                        }

                        // First result came from the cache; refresh from the network once
                        if(!cacheLoaded) {
                            cacheLoaded = true;
                            orgInfoSource.load(org.getId(), false);
                        }
                        // The host receives the module list after every load, whether from the
                        // first or the follow-up request.
                        mCallbacks.onContentLoaded(NavigationDrawerFragment.this, adapter.getModules());
                    }

                    @Override
                    public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id) {
                        super.onOrganizationNotFound(source, id);
                    }

                    @Override
                    public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id) {
                        // A cache miss counts as the first result: the flag is set and the load
                        // with false is requested directly.
                        TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", id);
                        cacheLoaded = true;
                        orgInfoSource.load(id, false);
                    }
                };
    }


    @Override
    public void onActivityCreated(Bundle activityState) {
        super.onActivityCreated(activityState);
        // Lets this fragment take part in the host's options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout root is the ListView itself, and it is returned as the fragment's
        // view.
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        return mDrawerListView;
    }

    public void selectItem(int position) {
        // Selections made before both the view and the first loaded adapter exist are dropped
        // without effect.
        if (mDrawerListView == null || adapter == null) {
            return;
        }

        if(position == 0) {
            if(mCallbacks != null) {
                mCallbacks.onHeaderSelected(NavigationDrawerFragment.this);
            }
        }
        else {
            int count = adapter.getModulesCount();
            // Module rows follow the header at positions 1 to getModulesCount(), and the last two
            // rows are settings and help. With 3 modules and an adapter count of 6, positions 1 to
            // 3 pick modules, 4 picks settings and 5 picks help. Only module picks change the
            // saved and checked position.
            if (1 <= position && position <=  count) {
                mCallbacks.onModuleSelected(NavigationDrawerFragment.this, (Module) adapter.getItem(position));
                mCurrentSelectedPosition = position;
                mDrawerListView.setItemChecked(position, true);
            }
            else if (position == adapter.getCount() - 2) {
                mCallbacks.onSettingsSelected(NavigationDrawerFragment.this);
            }
            else if (position == adapter.getCount() - 1) {
                mCallbacks.onHelpSelected(NavigationDrawerFragment.this);
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the header branch of selectItem checks it for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before the source starts and the load is requested, so the
        // listener receives that load's result. With no current session or no org id, nothing is
        // loaded.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
       Session current = Session.getCurrent();
        if(current != null) {
            String orgId = current.getOrgId();
            if(orgId != null) {
               // Passes true only until the first result or cache miss has arrived. A later
               // restart asks with false straight away.
               orgInfoSource.load(orgId, !cacheLoaded);
            }
        }
    }

    @Override
    public void onStop() {
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        // Reverses onStart: the source is stopped first, then the listener is removed.
        orgInfoSource.removeListener(orgInfoSourceListener);
        super.onStop();
    }


    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        void onHeaderSelected(@NonNull NavigationDrawerFragment navigationFragment);
        void onModuleSelected(@NonNull NavigationDrawerFragment navigationFragment, @NonNull Module module);
        void onSettingsSelected(@NonNull NavigationDrawerFragment navigationFragment);
        void onHelpSelected(@NonNull NavigationDrawerFragment navigationFragment);
        /**
         * Called after every successful organization load, with the adapter's modules.
         */
        void onContentLoaded(@NonNull NavigationDrawerFragment navigationFragment, List<Module> modules);

    }

    /**
     * Null until the first organization has loaded.
     */
    public String getEventName() {
        return eventName;
    }
}
