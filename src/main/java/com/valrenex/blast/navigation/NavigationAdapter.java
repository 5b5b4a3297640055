/*
 * Builds the rows of a navigation drawer for an organization's event. There is a header row, one
 * row per dashboard module, and, when support options are enabled, a Settings row and a Help row.
 * The constructor settles the event name, the category and the module list, and precomputes
 * viewTypes, whose length is the row count and whose entries pick each row's layout. getView
 * inflates the header or item layout by view type. It fills the header from the current Session
 * and the category banner, module rows from each module's name and id, and the last two rows as
 * Settings and Help.
 */
package com.valrenex.blast.navigation;

import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.blast.R;
import com.valrenex.blast.model.EventCategory;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NavigationAdapter extends BaseAdapter {
    /**
     * Prefers a localized name; falls back to the event's default name when none is found or the
     * found text is blank.
     */
    private String eventName;
    private String eventType;
    private List<Module> modules;
    /**
     * One entry per row, so its length is also the result of getCount.
     */
    private int[] viewTypes;
    private boolean supportOptionsEnabled;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM_WITH_DIVIDER = 1;
    private static final int VIEW_TYPE_ITEM_WITHOUT_DIVIDER = 2;

    public NavigationAdapter(@NonNull Organization organization, boolean enableSupportOptions) {
        eventType = organization.getExtras().event.categoryName;
        // Check if we have a name with the current locale
        List<LocalizedText> localizedNames = organization.getExtras().event.localizedNames;
        if (localizedNames != null && !localizedNames.isEmpty()) {
            LocalizedText localizedText = LocalizedText.getTextWithCurrentLocale(localizedNames, Locale.US);
            if (localizedText != null) {
                eventName = localizedText.getText();
            }
        }
        // Fall back to the default name
        if (StringUtils.isBlank(eventName)) {
            eventName = organization.getExtras().event.name;
        }

        modules = organization.getExtras().dashboard.getModules();

        supportOptionsEnabled = enableSupportOptions;
        // Settings comes right after the modules and carries a divider; Help is last, without one.
        // With two modules this gives [header, item, item, item with divider, item without
        // divider]: Settings at position 3, Help at 4.
        if (supportOptionsEnabled) {
            // For header, modules, settings and help
            viewTypes = new int[modules.size() + 3];
            viewTypes[modules.size() + 1] = VIEW_TYPE_ITEM_WITH_DIVIDER;
            viewTypes[modules.size() + 2] = VIEW_TYPE_ITEM_WITHOUT_DIVIDER;
        } else {
            // For header and modules
            viewTypes = new int[modules.size() + 1];
        }
        // Header
        viewTypes[0] = VIEW_TYPE_HEADER;
        // Modules
        for (int i = modules.size(); i >= 1; --i) {
            viewTypes[i] = VIEW_TYPE_ITEM_WITHOUT_DIVIDER;
        }
    }

    public boolean isSupportOptionsEnabled() {
        return supportOptionsEnabled;
    }

    public int getModulesCount() {
        return modules.size();
    }

    public List<Module> getModules() {
        return modules;
    }

    /**
     * Must stay 3, because ListView needs every value returned by getItemViewType to lie between 0
     * and this count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes[position];
    }

    @Override
    public int getCount() {
        return viewTypes.length;
    }

    @Override
    public Object getItem(int position) {
        // Only module rows have an item; the header, Settings and Help rows return null.
        return 1 <= position && position <= modules.size() ? modules.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // The divider is set only at inflation. This is enough because it depends only on the view
        // type, and ListView recycles a row view only for rows of the same type.
        if (convertView == null) {
            if (viewType == VIEW_TYPE_HEADER) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_navigation_drawer_header, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.banner = (ImageView) convertView.findViewById(R.id.banner);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.teamAvatar = (ImageView) convertView.findViewById(R.id.teamAvatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.teamName = (TextView) convertView.findViewById(R.id.teamName);
                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_navigation_drawer_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.text);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.divider.setVisibility(VIEW_TYPE_ITEM_WITH_DIVIDER == viewType ? View.VISIBLE : View.GONE);
                convertView.setTag(holder);
            }
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (viewType == VIEW_TYPE_HEADER) {
            Session session = Session.getCurrent();
            if (session != null) {
                // The role check ignores case. Only staff see their own avatar and name. Others
                // get INVISIBLE instead of GONE, so the header keeps its layout.
                if (StringUtils.equalsIgnoreCase(session.getRole(), "staff")) {
                    holder.avatar.setVisibility(View.VISIBLE);

                    String userId = session.getUserId();
                    String tag = ((String) holder.avatar.getTag());
                    // The tag holds the last user id loaded, so rebinding the header does not
                    // reload the same avatar.
                    if (tag == null || !StringUtils.equals(tag, userId)) {
                        holder.avatar.setTag(userId);
                        ThumbnailUtils.loadUserAvatar(parent.getContext(), userId, holder.avatar);
                    }

                    holder.name.setVisibility(View.VISIBLE);
                    holder.name.setText(session.getDisplayName());
                } else {
                    holder.avatar.setVisibility(View.INVISIBLE);
                    holder.name.setVisibility(View.INVISIBLE);
                }

                holder.teamName.setVisibility(View.VISIBLE);
                holder.teamName.setText(eventName);
                holder.teamAvatar.setVisibility(View.VISIBLE);

                // The organization icon is skipped the same way when the org id is unchanged.
                String tag = ((String) holder.teamAvatar.getTag());
                String orgId = session.getOrgId();
                if (tag == null || !StringUtils.equals(tag, orgId)) {
                    holder.teamAvatar.setTag(orgId);
                    ThumbnailUtils.loadOrgIcon(parent.getContext(), orgId, holder.teamAvatar);
                }
            } else {
                // Without a session, these views are hidden; the branch above shows them again
                // for a recycled header.
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.teamAvatar.setVisibility(View.INVISIBLE);
                holder.name.setVisibility(View.INVISIBLE);
                holder.teamName.setVisibility(View.INVISIBLE);
            }

            // The category is matched against the EventCategory names ignoring case. Any other
            // value, null included, leaves -1 and gives a solid primary-color banner instead.
            int resource_id = -1;
            if (StringUtils.equalsIgnoreCase(EventCategory.Tournament, eventType)) {
                resource_id = R.drawable.banner_tournament;
            } else if (StringUtils.equalsIgnoreCase(EventCategory.Show, eventType)) {
                resource_id = R.drawable.banner_show;
            } else if (StringUtils.equalsIgnoreCase(EventCategory.Conference, eventType)) {
                resource_id = R.drawable.banner_conference;
            } else if (StringUtils.equalsIgnoreCase(EventCategory.Festival, eventType)) {
                resource_id = R.drawable.banner_festival;
            } else if (StringUtils.equalsIgnoreCase(EventCategory.Camp, eventType)) {
                resource_id = R.drawable.banner_camp;
            }
            if (-1 != resource_id) {
                holder.banner.setImageResource(resource_id);
            } else {
                holder.banner.setImageDrawable(new ColorDrawable(parent.getContext().getResources().getColor(R.color.color_primary)));
            }
        } else if (1 <= position && position <= modules.size()) {
            Module m = modules.get(position - 1);
            holder.name.setText(m.getName());

            // Only the team updates module gets the web icon; every other module id, null
            // included, gets the public icon.
            final int resourceId;
            String moduleId = m.getId();
            if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.teamUpdates")) {
                resourceId = R.drawable.ic_web_24dp;
            } else {
                resourceId = R.drawable.ic_public_24dp;
            }
            holder.avatar.setImageResource(resourceId);
        } else if (position == viewTypes.length - 2) {
            holder.avatar.setImageResource(R.drawable.ic_settings_24dp);
            holder.name.setText(R.string.action_settings);
        } else if (position == viewTypes.length - 1) {
            holder.avatar.setImageResource(R.drawable.ic_help_24dp);
            holder.name.setText(R.string.action_help);
        } else {
            throw new IllegalArgumentException("Unknown position at " + position);
        }

        return convertView;
    }

    /**
     * Shared by both layouts. In item rows, avatar holds the icon and name the label. banner,
     * teamAvatar and teamName are set only for the header, and divider only for items.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public ImageView banner;
        public ImageView teamAvatar;
        public TextView name;
        public TextView teamName;
        public View divider;
    }
}
