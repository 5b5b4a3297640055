/*
 * Concrete events adapter that draws each row with the event name, a date range, an unread badge,
 * a following marker and a logo. Two per-position caches, formatted dates and captured unread
 * counts, are reallocated whenever the shown list changes through onEventsFiltered. getView fills
 * an entry the first time its position is drawn and reuses it afterwards.
 */
package com.valrenex.blast.widget;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.blast.R;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class EventsAdapter
        extends BaseEventsAdapter
{
    /**
     * Prints short month text, an unpadded day of month, a comma and a four-digit year.
     */
    private DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
            .appendMonthOfYearShortText()
            .appendLiteral(' ')
            .appendDayOfMonth(1)
            .appendLiteral(", ")
            .appendYear(4, 4)
            .toFormatter();
    /**
     * Indexed by shown position; -1 means no count has been captured yet.
     */
    private int[] newMsgCounts;
    /**
     * A null entry means that position's date text has not been formatted yet.
     */
    private String[] dates;

    public EventsAdapter(
            @NonNull List<Organization> events, Set<String> subscribedEventIds)
    {
        // The super constructor calls the onEventsFiltered override, which allocates both caches.
        // They work only because these two fields have no initializers that would run afterwards
        // and overwrite them.
        super(events, subscribedEventIds);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A ViewHolder is built only for freshly inflated rows; recycled rows already carry one in
        // their tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_events_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.newMsgCount = (TextView) convertView.findViewById(R.id.newIndicator);
            holder.followingStatus = convertView.findViewById(R.id.followingStatus);
            convertView.setTag(holder);
        }

        final Organization event = (Organization) getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.name.setText(event.getExtras().event.name);
        if (null == dates[position]) {
            // Show the dates in the event's time zone, or the device's one if none is set.
            final DateTime eventStart = event.getExtras().event.getStartTime();
            final DateTime eventEnd = event.getExtras().event.getEndTime();

            String timeZoneName = event.getExtras().timeZone;

            DateTimeZone eventTimeZone;
            if (StringUtils.isNotBlank(timeZoneName)) {
                eventTimeZone = DateTimeZone.forID(timeZoneName);
            }
            else {
                eventTimeZone = DateTimeZone.getDefault();
            }
            // Both ends are truncated to the start of day in the chosen zone, so an event starting
            // and ending on the same local day shows one date, otherwise "start - end".
            DateTime eventStartDate = new DateTime(eventStart.getMillis(), eventTimeZone)
                    .withTimeAtStartOfDay();
            DateTime eventEndDate = new DateTime(eventEnd.getMillis(), eventTimeZone)
                    .withTimeAtStartOfDay();
            if (eventStartDate.equals(eventEndDate)) {
                dates[position] = dateFormatter.print(eventStartDate);
            }
            else {
                dates[position] = String.format(
                        "%s - %s", dateFormatter.print(eventStartDate),
                        dateFormatter.print(eventEndDate));
            }
        }
        holder.date.setText(dates[position]);

        final int totalUnreadCounts = getTotalUnreadCounts(event.getId());
        // The count is captured once per position, so a later setUnreadCount does not change an
        // already captured badge until the shown list is reset.
        if ((-1 == newMsgCounts[position]) && (-1 != totalUnreadCounts)) {
            newMsgCounts[position] = totalUnreadCounts;
        }

        // Zero and the unknown value -1 both hide the badge; INVISIBLE keeps its layout space so
        // rows stay aligned.
        if (newMsgCounts[position] <= 0) {
            holder.newMsgCount.setVisibility(View.INVISIBLE);
        } else {
            holder.newMsgCount.setVisibility(View.VISIBLE);
            holder.newMsgCount.setText(String.valueOf(newMsgCounts[position]));
        }

        holder.followingStatus.setVisibility(
                hasSubscribedToEvent(event.getId()) ? View.VISIBLE : View.GONE);

        // Avoid triggering an unnecessary load if this view has the right image.
        String tag = (String) holder.logo.getTag();
        final String eventId = event.getId();
        // The logo's tag records which event it was loaded for, so a recycled row showing a
        // different event reloads its icon.
        if ((null == tag) || !StringUtils.equals(tag, eventId)) {
            holder.logo.setTag(eventId);
            ThumbnailUtils.loadOrgIcon(parent.getContext(), eventId, holder.logo);
        }

        return convertView;
    }

    @Override
    protected void onEventsFiltered(@NonNull List<Organization> filtered)
    {
        super.onEventsFiltered(filtered);
        // An empty list leaves both caches null, which is harmless because getView is not called
        // when getCount is zero.
        if (filtered.size() > 0) {
            newMsgCounts = new int[ filtered.size() ];
            Arrays.fill(newMsgCounts, -1);
        } else {
            newMsgCounts = null;
        }
        dates = (filtered.size() > 0)? new String[ filtered.size() ] : null;
    }

    private static class ViewHolder
    {
        ImageView logo;
        TextView name;
        TextView date;
        TextView newMsgCount;
        View followingStatus;
    }
}
