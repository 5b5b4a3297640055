/*
 * Shows a filterable list of organizations under one category name and reports taps to the host
 * activity. newInstance packs the category, the list (as JSON) and any subscribed IDs into the
 * arguments, and onCreate unpacks them to build the adapter. The host must implement
 * OnEventSelectedListener, because onAttach casts it. onActivityCreated puts a search bar into the
 * activity's toolbar; typing filters the adapter, the options menu shows or hides that bar, and
 * onDetach takes it out again. Unread counts may arrive before or after the adapter exists.
 */
package com.valrenex.blast;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrenex.blast.feed.model.UnreadCount;
import com.valrenex.blast.widget.BaseEventsAdapter;
import com.valrenex.blast.widget.EventsAdapter;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventsFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back by onCreate; the subscribed-IDs key is
     * present only when at least one ID was given.
     */
    protected static final String ARGS_KEY_CATEGORY = "ArgsKey.category";
    protected static final String ARGS_KEY_EVENTS = "ArgsKey.events";
    protected static final String ARGS_KEY_SUBSCRIBED_EVENT_IDS = "ArgsKey.subEventIds";

    /**
     * Create a new instance of this fragment with pre-populated arguments.
     *
     * @param category        Grouping category name e.g. <strong>Nearby Events</strong>.
     * @param events          List of events to be shown.
     * @param subscribedEvtIds (optional) IDs of {@link Organization} objects in the list which are subscribed.
     * @return The instance of this fragment with the specified arguments applied.
     */
    public static EventsFragment newInstance(@NonNull String category,
                                             @NonNull List<Organization> events,
                                             @NonNull Set<String> subscribedEvtIds) {
        // The list travels as a Gson JSON string and is parsed back in onCreate as an
        // OrganizationList, so the two must stay compatible.
        Bundle args = new Bundle();
        // category
        args.putString(ARGS_KEY_CATEGORY, category);
        // events
        args.putString(ARGS_KEY_EVENTS, new Gson().toJson(events));
        // subscribed event IDs
        if (subscribedEvtIds.size() > 0) {
            // An empty set is left out entirely, so onCreate finds no key and passes null, not an
            // empty set, to createAdapter.
            args.putStringArrayList(ARGS_KEY_SUBSCRIBED_EVENT_IDS, new ArrayList<>(subscribedEvtIds));
        }

        EventsFragment frag = new EventsFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Assigned in onAttach; clicks in onViewCreated call it without a null check.
     */
    private OnEventSelectedListener onEventSelectedListener;
    private BaseEventsAdapter adapter;
    private String category;

    /**
     * Remembers counts handed to setUnreadCount so onCreate can apply them if they arrived before
     * the adapter was built.
     */
    private UnreadCount unreadCounts;

    /**
     * Null until onActivityCreated inflates it, which is why show, hide, detach and
     * isSearchViewShown all check it first.
     */
    private View searchContainer;
    private EditText searchText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface makes this cast throw
        // ClassCastException.
        this.onEventSelectedListener = (OnEventSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        // The search bar lives in the activity's toolbar, not in this fragment's views, so it
        // would stay in the toolbar after detach unless removed here.
        if ( searchContainer != null ) {
            // Close the keyboard here too, while the search field still has a window token
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

            // Remove the search view container from the toolbar before detaching.
            Toolbar appBar = (Toolbar) getActivity().findViewById(R.id.appBar);
            appBar.removeView(searchContainer);
        }

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // category
        this.category = args.getString(ARGS_KEY_CATEGORY);

        // events
        OrganizationList events = new Gson().fromJson(args.getString(ARGS_KEY_EVENTS), OrganizationList.class);

        // subscribed event IDs
        Set<String> subEvtIds = null;
        // With no key, no subscriptions were passed and subEvtIds stays null.
        if (args.containsKey(ARGS_KEY_SUBSCRIBED_EVENT_IDS)) {
            subEvtIds = new HashSet<>(args.getStringArrayList(ARGS_KEY_SUBSCRIBED_EVENT_IDS));
        }

        // Goes through the overridable createAdapter so a subclass can supply a different
        // BaseEventsAdapter for the same data.
        adapter = createAdapter(events, subEvtIds);

        // Pass along any unread counts if they've already been set
        if ( unreadCounts != null ) {
            // Covers setUnreadCount being called before onCreate, when adapter was still null and
            // only the field was stored.
            adapter.setUnreadCount(unreadCounts);
        }
    }

    /**
     * Create the adapter to back the ListView that shows Events.
     *
     * @param events      The event organizations to display in the list.
     * @param subEvtIds   The IDs of subscribed organizations in the list so that they can be highlighted.
     * @return The adapter to back the ListView.
     */
    protected BaseEventsAdapter createAdapter(@NonNull List<Organization> events,
                                              Set<String> subEvtIds) {
        // Default adapter; subclasses may override this to change how rows look.
        return new EventsAdapter(events, subEvtIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Typed as AbsListView so the layout may use any list or grid; header and footer handling
        // below applies only to a ListView.
        final AbsListView list = (AbsListView) view.findViewById(android.R.id.list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int clickPos = position;
                // With the one padding header added below, tapping the first event reports
                // position 1, and subtracting 1 header gives adapter index 0.
                if ( list instanceof ListView ) {
                    // Figure in any header views being used
                    clickPos = position - ( (ListView) list ).getHeaderViewsCount();
                }
                onEventSelectedListener.onEventSelected(EventsFragment.this, category, (Organization) adapter.getItem(clickPos));
            }
        });

        // The layout's empty view shows whenever the adapter has no items, including after a
        // filter matches nothing.
        list.setEmptyView(view.findViewById(android.R.id.empty));

        if (list instanceof ListView) {
            // Using a ListView so let's add the header and footer padding
            ListView listView = (ListView) list;

            // The count checks keep a second padding header or footer from being added when the
            // list already has one; both are added before setAdapter.
            if (listView.getHeaderViewsCount() == 0) {
                // Passing false for isSelectable keeps the padding rows from taking clicks.
                listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, listView, false), null, false);
            }
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, listView, false), null, false);
            }
        }

        list.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, the menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);

        Toolbar appBar = (Toolbar) getActivity().findViewById(R.id.appBar);
        // The toolbar is given as parent only for layout parameters; attachToRoot is false because
        // the view is added explicitly further down.
        searchContainer = getLayoutInflater(savedInstanceState).inflate(R.layout.app_bar_search_container, appBar, false);
        searchText = (EditText) searchContainer.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter the list displayed by what's entered
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Only an empty field gets its hint color reset.
                if (s.length() <= 0) {
                    // Reset hint color if text field is empty
                    searchText.setHintTextColor(getResources().getColor(R.color.color_primary_light));
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Handles both the keyboard's search action and a hardware Enter press (key down
                // only); filtering already ran while typing, so this just hides the keyboard and
                // consumes the event.
                if (EditorInfo.IME_ACTION_SEARCH == actionId ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });
        searchContainer.findViewById(R.id.clearSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-step clear: the first tap empties the text and the next tap on an empty
                // field closes the search bar.
                if (searchText.length() == 0) {
                    hideSearchView();
                } else {
                    searchText.setText("");
                }
            }
        });

        appBar.addView(searchContainer);

        // The bar starts hidden, so the menu's search action shows at first.
        hideSearchView();
    }

    /**
     * Makes the bar visible, focuses the field, forces the keyboard up, then rebuilds the menu so
     * onPrepareOptionsMenu hides the search action.
     */
    private void showSearchView() {
        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
            searchText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void hideSearchView() {
        if (searchContainer != null) {
            // Clearing the text first fires onTextChanged with an empty string, which resets the
            // filter before the bar is hidden.
            searchText.setText("");
            searchContainer.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

            // Rebuilding the menu lets onPrepareOptionsMenu show the search action again now that
            // the bar is gone.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_events, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The search action and the search bar are never shown at once.
        menu.findItem(R.id.action_search).setVisible(!isSearchViewShown());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Only the search action is handled here; every other item falls to the superclass.
        if (R.id.action_search == id) {
            showSearchView();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the counts even when no adapter exists yet, so onCreate can apply them later.
     */
    public void setUnreadCount(@NonNull UnreadCount counts) {
        this.unreadCounts = counts;
        if ( adapter != null ) {
            adapter.setUnreadCount(counts);
        }
    }

    /**
     * False before onActivityCreated has inflated the bar.
     */
    public boolean isSearchViewShown() {
        return searchContainer != null && searchContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Implemented by the host activity, which gets the fragment, its category and the tapped
     * organization.
     */
    public static interface OnEventSelectedListener {
        void onEventSelected(@NonNull EventsFragment fragment, @NonNull String category, @NonNull Organization event);
    }
}
