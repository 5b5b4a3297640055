/*
 * Builds each row of the events list, reusing recycled row views through a ViewHolder stored in
 * the view's tag. Each row shows the organization's icon, loaded by ThumbnailUtils, and an
 * instruction line. The instruction comes from the organization's guest messages, or from a
 * default string resource when no message is found.
 */
package com.valrenex.blast.nep.widget;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.blast.nep.R;
import com.valrenex.blast.widget.BaseEventsAdapter;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EventsAdapter extends BaseEventsAdapter {
    public EventsAdapter(@NonNull List<Organization> events, Set<String> subscribedEventIds) {
        super(events, subscribedEventIds);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row inflates a layout and looks up its child views. Recycled rows reuse the
        // holder already kept in their tag.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.fragment_events_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.instruction = (TextView) convertView.findViewById(R.id.instruction);

            convertView.setTag(holder);
        }

        Organization event = (Organization) getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // load again only if different from previously loaded one
        String tag = (String) holder.logo.getTag();
        String orgId = event.getId();
        if(tag == null || !StringUtils.equals(tag, orgId)) {
            // The logo's tag records the org id whose icon was last requested, and it is set
            // before the load starts. A recycled row showing the same organization therefore skips
            // a repeat load.
            holder.logo.setTag(orgId);
            ThumbnailUtils.loadOrgIcon(parent.getContext(), orgId, holder.logo);
        }

        List<LocalizedText> guestMessages = event.getExtras().event.guestMessage;
        LocalizedText guestMessage = null;
        if(guestMessages != null && !guestMessages.isEmpty()) {
            // The message is chosen with Locale.US passed as the second argument. A null or empty
            // list leaves guestMessage null.
            guestMessage = LocalizedText.getTextWithCurrentLocale(guestMessages, Locale.US);
        }

        if(guestMessage != null) {
            holder.instruction.setText(guestMessage.getText());
        }
        else {
            // Without a guest message, the row falls back to the default guest login instruction.
            holder.instruction.setText(R.string.guest_login_instruction);
        }

        return convertView;
    }



    // View holder object for the getView() above
    private static class ViewHolder {
        /**
         * Filled once per inflated row; logo's own tag carries the org id used above.
         */
        public ImageView logo;
        public TextView instruction;
    }
}
