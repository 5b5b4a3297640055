package com.valrenex.tokknox.users.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Data model class for group.
 * 
 */
public class Group implements Parcelable
{
	// Default last modified time used when needed
	static final private DateTime DEFAULT_LAST_MODIFIED = DateUtils.UNIX_EPOCH;

	private String groupId;

	private String orgId;

	private String creator;

	private String displayName;

	private String description;

	private String type;

	private String hidden;

	private List<String> userIds;
	private List<String> adminIds;

	private String lastModified;

	// Keeps the value of the lastModified field in the form of a DateTime instance for all subsequent calls of getLastModified
	transient private DateTime lastModifiedTime;

	/**
	 * Returns the ID of this group.
	 */
	public String getId()
	{
		return groupId;
	}

	/**
	 * Returns the ID of the organization to which this group belongs.
	 */
	public String getOrgId()
	{
		return orgId;
	}

	/**
	 * Returns the ID of the user who created this group.
	 */
	public String getCreatorId()
	{
		return creator;
	}

	/**
	 * Returns the display name of this group.
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Returns the description of this group.
	 */
	public String getDescription()
	{
		// A description stored as the literal "{}" is treated as absent, so callers get null
		// instead of an empty JSON object string.
		return StringUtils.equals("{}", description) ? null : description;
	}

	/**
	 * Returns the type of this group.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns true if the this group is hidden to user, or false otherwise.
	 */
	public boolean isHidden()
	{
		// Only the text "true" in any letter case counts as hidden; null, empty or any other value
		// means visible.
		return StringUtils.equalsIgnoreCase(hidden, "true");
	}

	/**
	 * Returns the list of member IDs of this group.
	 */
	public List<String> getMemberIds()
	{
		// Never returns null, so callers can iterate without a check; the returned list is the
		// live field when present.
		return userIds != null ? userIds : Collections.<String>emptyList();
	}

	/**
	 * Returns the list of admin IDs of this group.
	 */
	public List<String> getAdminIds()
	{
		return adminIds != null ? adminIds : Collections.<String>emptyList();
	}

	/**
	 * Returns the last modified time of this group.
	 */
	public DateTime getLastModified()
	{
		// Parsed once and cached; a blank lastModified falls back to the epoch, so this never
		// returns null.
		if (lastModifiedTime == null)
			lastModifiedTime = StringUtils.isNotBlank(lastModified) ? DateTime.parse(lastModified) : DEFAULT_LAST_MODIFIED;
		return lastModifiedTime;
	}

	final static public String UNDEFINED_PROFILE_PICTURE = "__NO_GROUP_PROFILE_PICTURE__";

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one side without
	 * the other corrupts every later field.
	 */
	protected Group(Parcel in)
	{
		groupId = in.readString();
		orgId = in.readString();
		creator = in.readString();
		displayName = in.readString();
		description = in.readString();
		type = in.readString();
		hidden = in.readString();
		lastModified = in.readString();
		// The lists are created before reading because readStringList fills an existing list
		// rather than allocating one.
		userIds = new ArrayList<>();
		in.readStringList(userIds);
		adminIds = new ArrayList<>();
		in.readStringList(adminIds);
	}

	public static final Creator<Group> CREATOR = new Creator<Group>()
	{
		@Override
		public Group createFromParcel(Parcel in)
		{
			return new Group(in);
		}

		@Override
		public Group[] newArray(int size)
		{
			return new Group[size];
		}
	};

	public Group()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order must match the Parcel constructor. The cached DateTime is not written; it is
		// rebuilt from lastModified on demand.
		dest.writeString(groupId);
		dest.writeString(orgId);
		dest.writeString(creator);
		dest.writeString(displayName);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(hidden);
		dest.writeString(lastModified);
		dest.writeStringList(userIds);
		dest.writeStringList(adminIds);
	}
}
