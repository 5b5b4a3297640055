package com.valrenex.tokknox.users.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * A user's profile and his selected organization profile, which together
 * comprise this Session instance.
 */
public class Session
{
	private static final String TAG = "Session";

	/**
	 * The current version of the session.
	 */
	private static final int VERSION = 4;

	private static final String PREF_FILE = "Sessions.pref";
	private static final String PREF_KEY = "Current";

	/**
	 * Stored with the session so restore can reject sessions saved by code with a different
	 * VERSION.
	 */
	private int version;

	private String userId;
	private String username;
	private String displayName;
	private String authParams;		// Authentication parameters

	private String role;

	private String orgId;
	private String orgName;
	private Organization.Data orgData;
	private int orgCategory;
	private long orgLastModifiedMs;
	/**
	 * Transient, so Gson skips it; after restore only orgLastModifiedMs survives and the getter
	 * rebuilds the time from it.
	 */
	transient private DateTime orgLastModifiedTime;	// Holds actual value if assigned using setter

	private boolean requiredToChangePassword;	// Whether the user must change his password

	//region Method and properties related to restore-maintain-clear session

	static private final Object currentLock = new Object();		// Lock for accessing the value contained by "current" below
	static private Session current;		// Stores the current session

	/**
	 * Restore any existing session into the current session.
	 * @param context The context instance.
	 * @return True if a session could be restored or false otherwise.
	 */
	public static boolean restore(@NonNull Context context)
	{
		if (context == null)
			throw new IllegalArgumentException("Must supply the context instance");

		// Stays true unless current ends up null below, covering missing, unparsable and
		// wrong-version sessions alike.
		boolean restored = true;
		synchronized (currentLock)
		{
			SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			String json = sp.getString(PREF_KEY, null);
			if (json != null)
			{
				// Found existing session for restoration
				Gson gson = new Gson();
				try
				{
					// The parsed session becomes current immediately and is reset to null below if
					// its version does not match.
					current = gson.fromJson(json, Session.class);

					// Verify the version of the existing session. If it is not the same as what
					// we are using in the code, discard this stored session.
					if (current.version != Session.VERSION)
					{
						// Clear existing session
						sp.edit().remove(PREF_KEY).commit();
						TokKnoxLog.i(TAG, "Version of existing session is %d, but the app requires a version of %d. Existing session invalidated.", current.version, Session.VERSION);
						current = null;
					}
				}
				catch (JsonSyntaxException e)
				{
					e.printStackTrace();
					TokKnoxLog.e(TAG, "Failed to restore session. Exception: %s", e);
					current = null;
				}
			}
			else
			{
				TokKnoxLog.i(TAG, "Existing session not found.");
				current = null;
			}
			if (current == null)
				restored = false;
		}
		return restored;
	}

	/**
	 * Returns last value assigned to the current {@link Session} instance via call to {@link #setCurrent(Context context, Session newValue)}.
	 * @return Current session instance.
	 */
	@Nullable
	public static Session getCurrent()
	{
		// Reads go through the same lock as writes so a caller never sees a value in the middle of
		// being replaced.
		synchronized (currentLock)
		{
			return current;
		}
	}

	/**
	 * Set the current session instance.
	 * Passing null as a parameter indicates user having signed out of the system currently.
	 * @param context The context instance.
	 * @param newValue The new session instance or null to indicate user sign out.
	 */
	public static void setCurrent(@NonNull Context context, @Nullable Session newValue)
	{
		if (context == null)
			throw new IllegalArgumentException("Must supply the context instance");

		// Serialising happens outside the lock to keep the locked section short; null means the
		// stored session is removed.
		String json = null;
		if (newValue != null)
		{
			Gson gson = new Gson();
			json = gson.toJson(newValue);
		}

		synchronized (currentLock)
		{
			SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			if (json != null)
				editor.putString(PREF_KEY, json);
			else
				editor.remove(PREF_KEY);
			// commit writes synchronously, so the stored session matches current before the lock
			// is released.
			editor.commit();

			current = newValue;
		}
	}

	//endregion Method and properties related to restore-maintain-clear session

	/**
	 * Create a new session with the basic user information.
	 * @param userId The ID of the user.
	 * @param username The login name of the user.
	 * @param displayName The display name of the user.
	 * @param authParams The authentication parameters of the user.
	 */
	public Session(@NonNull String userId, @NonNull String username, @NonNull String displayName, @NonNull String authParams)
	{
		// Verify information passed in, above fields are not allowed to be empty value according to the app logic
		if (StringUtils.isEmpty(userId))
			throw new IllegalArgumentException("Must supply the ID of the user");
		if (StringUtils.isEmpty(username))
			throw new IllegalArgumentException("Must supply the login name of the user");
		if (StringUtils.isEmpty(displayName))
			throw new IllegalArgumentException("Must supply the display name of the user");
		if (StringUtils.isEmpty(authParams))
			throw new IllegalArgumentException("Must supply the authentication parameters of the user");

		// New sessions always carry the current VERSION so restore accepts them.
		version = VERSION;
		this.userId = userId;
		this.username = username;
		this.displayName = displayName;
		this.authParams = authParams;
	}

	//region Methods related to User profile

	@NonNull
	public String getUserId()
	{
		return userId;
	}

	public String getUsername()
	{
		return username;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	//endregion Methods related to User profile

	//region Methods related to Org profile

	/**
	 * Set information about the organization that is selected by the user during sign-on.
	 * @param orgId The ID of the organization.
	 * @param orgName The name of the organization.
	 * @param orgData The org info data.
	 * @param orgCategory The category of the organization selected.
	 * @param orgLastModified Organization's last modified time.
	 */
	public void setOrgInformation(String orgId, String orgName, Organization.Data orgData, int orgCategory, DateTime orgLastModified)
	{
		this.orgId = orgId;
		this.orgName = orgName;
		this.orgData = orgData;
		this.orgCategory = orgCategory;
		// orgLastModified must not be null. Only milliseconds are kept, so the time zone is lost
		// and later reads use the default zone.
		this.orgLastModifiedMs = orgLastModified.getMillis();
		this.orgLastModifiedTime = null;	// Clear so it will be built from the milliseconds when needed
	}

	public String getOrgId()
	{
		return orgId;
	}

	public String getOrgName()
	{
		return orgName;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}


	public String getAuthenticationParameters()
	{
		return authParams;
	}

	public boolean isRequiredToChangePassword()
	{
		return requiredToChangePassword;
	}

	public void setRequiredToChangePassword(boolean value)
	{
		requiredToChangePassword = value;
	}

	public Organization.Data getOrgData()
	{
		return orgData;
	}

	public String getAlertGroupId()
	{
		return orgData != null ? orgData.alertGroupId : null;
	}

	public String getVideoGroupId()
	{
		return orgData != null ? orgData.videoGroupId : null;
	}

	public String getDocumentGroupId()
	{
		return orgData != null ? orgData.documentGroupId : null;
	}

	/**
	 * Returns the category of the selected organization during sign on.
	 */
	public int getOrganizationCategory()
	{
		return orgCategory;
	}

	/**
	 * Returns last modified time of the selected organization during sign on.
	 */
	public DateTime getOrganizationLastModified()
	{
		// Without a value from the setter, a new DateTime is built on every call from the stored
		// milliseconds.
		return orgLastModifiedTime != null ? orgLastModifiedTime : new DateTime(orgLastModifiedMs);
	}

	public void setOrganizationLastModified(@NonNull DateTime value)
	{
		this.orgLastModifiedMs = value.getMillis();
		// Keeping the given instance preserves its time zone until the session is serialised and
		// restored.
		this.orgLastModifiedTime = value;
	}

	//endregion Methods related to Org profile

	@Override
	public String toString()
	{
		return String.format("%s/%s", username, orgId);
	}
}
