package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

/**
 * A source of users and groups; the results arrive through its listeners.
 */
public interface UsersSource
{
	void addListener(@NonNull UsersSourceListener l);

	void removeListener(@NonNull UsersSourceListener l);

	/**
	 * Loads a user, taking a cached copy when there is one and asking the server otherwise.
	 * Answered by {@link UsersSourceListener#onUserLoaded} or {@link UsersSourceListener#onUserNotFound}.
	 */
	void load(@NonNull String userId);

	/**
	 * Loads a user from the cache alone, or from the server.
	 * Answered by {@link UsersSourceListener#onUserLoaded} or {@link UsersSourceListener#onUserNotFound}.
	 */
	void load(@NonNull String userId, boolean fromCache);

	/**
	 * Loads all groups of the organization from the cache alone (answered by onGroupsLoaded or
	 * onGroupsNotFoundInCache), or from the server (onGroupsLoaded or onGroupsFailedToLoad).
	 */
	void loadGroups(boolean fromCache);

	interface UsersSourceListener
	{
		void onUserLoaded(UsersSource source, User user);

		/**
		 * The user could not be had: unknown to the server, missing from the cache or the load failed.
		 */
		void onUserNotFound(UsersSource source, String userId);

		void onGroupsLoaded(UsersSource source, GroupsList groups);

		void onGroupsNotFoundInCache(UsersSource source);

		void onGroupsFailedToLoad(@NonNull UsersSource source, Exception e);
	}

	/**
	 * Implements every callback as a no-op so that a listener only overrides the events it cares about.
	 */
	class SimpleUsersSourceListener implements UsersSourceListener
	{
		@Override
		public void onUserLoaded(UsersSource source, User user)
		{
		}

		@Override
		public void onUserNotFound(UsersSource source, String userId)
		{
		}

		@Override
		public void onGroupsLoaded(UsersSource source, GroupsList groups)
		{
		}

		@Override
		public void onGroupsNotFoundInCache(UsersSource source)
		{
		}

		@Override
		public void onGroupsFailedToLoad(@NonNull UsersSource source, Exception e)
		{
		}
	}
}
