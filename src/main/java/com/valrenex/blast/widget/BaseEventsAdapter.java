/*
 * Base list adapter for event organizations, kept sorted with subscribed events first, then latest
 * start time, then name. updateEvents sorts the given list in place and publishes it through
 * onEventsFiltered, the single point that sets the shown list. getFilter lazily builds a
 * NameFilter over a snapshot of the full list; its results also come back through
 * onEventsFiltered, which drops the filter so the next getFilter call snapshots again. Subclasses
 * read subscription and unread state through the protected helpers when drawing rows.
 */
package com.valrenex.blast.widget;

import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.valrenex.blast.feed.model.UnreadCount;
import com.valrenex.tokknox.users.model.Organization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public abstract class BaseEventsAdapter
        extends BaseAdapter
        implements Filterable
{
    /**
     * Full sorted list; it is the caller's own list object, sorted in place rather than copied.
     */
    private List<Organization> events;
    /**
     * List currently shown; getCount and getItem read positions from it.
     */
    private List<Organization> filteredEvents;
    private NameFilter filter;
    /**
     * May be null, which every check treats as no subscriptions.
     */
    private Set<String> subscribedEventIds;
    /**
     * Null until setUnreadCount is first called.
     */
    private UnreadCount unreadCounts;

    protected BaseEventsAdapter(
            @NonNull List<Organization> events, Set<String> subscribedEventIds)
    {
        super();
        // Must be assigned before updateEvents, because the comparator reads it while sorting.
        this.subscribedEventIds = subscribedEventIds;
        updateEvents(events);
    }

    public void updateEvents(@NonNull List<Organization> events)
    {
        this.events = events;
        // Sorts in place, so the caller must pass a modifiable list.
        Collections.sort(this.events, new Comparator<Organization>()
        {
            @Override
            public int compare(Organization lhs, Organization rhs)
            {
                boolean lSub, rSub;
                lSub = (null != subscribedEventIds) && subscribedEventIds.contains(lhs.getId());
                rSub = (null != subscribedEventIds) && subscribedEventIds.contains(rhs.getId());

                int result;
                // Subscription state outranks dates: a subscribed event sorts ahead of an
                // unsubscribed one whatever their start times.
                if (lSub && !rSub) {
                    result = -1;
                }
                else if (rSub && !lSub) {
                    result = 1;
                }
                else {
                    final DateTime lhsEventStart = lhs.getExtras().event.getStartTime();
                    final DateTime rhsEventStart = rhs.getExtras().event.getStartTime();
                    // Arguments are reversed to give descending order, so an event that starts
                    // later sorts earlier.
                    result = rhsEventStart.compareTo(lhsEventStart);
                    if (0 == result) {
                        // Equal start times fall back to ascending name order; a null name here
                        // would throw.
                        result = lhs.getExtras().event.name.compareTo(rhs.getExtras().event.name);
                    }
                }
                return result;
            }
        });

        // Store sorted events

        onEventsFiltered(this.events);
    }

    protected boolean hasSubscribedToEvent(@NonNull String eventId)
    {
        return (null != subscribedEventIds) && subscribedEventIds.contains(eventId);
    }

    protected int getTotalUnreadCounts(@NonNull String eventId)
    {
        // Returns -1 while no counts are loaded, so callers can tell "unknown" from a real zero.
        return null != unreadCounts? unreadCounts.getTotal(eventId) : -1;
    }

    public void setUnreadCount(@NonNull UnreadCount counts)
    {
        this.unreadCounts = counts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return filteredEvents.size();
    }

    @Override
    public Object getItem(int position)
    {
        return filteredEvents.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is used as the id, so ids are not stable across sorting or filtering.
        return position;
    }

    protected void onEventsFiltered(@NonNull List<Organization> filtered)
    {
        filteredEvents = filtered;
        // Discarding the filter forces getFilter to rebuild its snapshot from the current events
        // list.
        filter = null;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter()
    {
        if (null == filter) {
            filter = new NameFilter(events);
        }
        return filter;
    }

    protected class NameFilter
            extends Filter
    {
        private String[] names;
        private List<Organization> fullDataSet;

        public NameFilter(@NonNull List<Organization> events)
        {
            // Copied so that indices into names always line up with fullDataSet.
            fullDataSet = new ArrayList<>(events);
            // For an empty list, names stays null; performFiltering checks for that.
            if (fullDataSet.size() > 0) {
                names = new String[fullDataSet.size()];
                int index = 0;
                for (Organization organization : fullDataSet) {
                    // Lowercased with the US locale to match how the search words are lowercased.
                    names[index++] = organization.getExtras().event.name.toLowerCase(Locale.US);
                }
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence search)
        {
            final FilterResults filterResults = new FilterResults();
            if (StringUtils.isBlank(search)) {
                filterResults.count = fullDataSet.size();
                filterResults.values = new ArrayList<>(fullDataSet);
            }
            else {
                final ArrayList<Organization> tempValues = new ArrayList<>();
                // Splits on single spaces and keeps an event if its name contains any word. For
                // "spring  fest" the tokens are "spring", "" and "fest"; the empty token is
                // skipped, and "Spring Gala" matches on "spring".
                final String[] patterns = search.toString().toLowerCase(Locale.US).split(" ");
                if (null != names) {
                    final int N = names.length;
                    for (int ii = 0; ii < N; ++ii) {
                        for (final String pattern : patterns) {
                            if (pattern.length() > 0) {
                                if (StringUtils.contains(names[ii], pattern)) {
                                    tempValues.add(fullDataSet.get(ii));
                                    // Stops at the first matching word so an event is added once
                                    // even if several words match.
                                    break;
                                }
                            }
                        }
                    }
                }
                filterResults.count = tempValues.size();
                filterResults.values = tempValues;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The unchecked cast holds because both branches of performFiltering store a List of
            // Organization.
            onEventsFiltered((List<Organization>) results.values);
        }
    }
}
