package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

/**
 * A source of the organizations the user belongs to; the results arrive through its listeners.
 */
public interface OrgInfoSource
{
	void addListener(@NonNull OrgInfoSourceListener l);

	void removeListener(@NonNull OrgInfoSourceListener l);

	/**
	 * Loads an organization from the cache alone (answered by onOrganizationLoaded or
	 * onOrganizationNotFoundInCache), or from the server (onOrganizationLoaded or onOrganizationNotFound).
	 */
	void load(@NonNull String orgId, boolean fromCache);

	/**
	 * Loads all organizations the user belongs to from the server. Answered by
	 * onBelongingOrganizationsLoaded or onBelongingOrganizationsFailedToLoad.
	 */
	void loadBelongingOrganizations();

	interface OrgInfoSourceListener
	{
		void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org);

		/**
		 * The organization could not be had: not one of the user's or the load failed.
		 */
		void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id);

		void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id);

		void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source, @NonNull OrganizationList organizations);

		void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception exception);
	}

	/**
	 * Implements every callback as a no-op so that a listener only overrides the events it cares about.
	 */
	class SimpleOrgInfoSourceListener implements OrgInfoSourceListener
	{
		@Override
		public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org)
		{
		}

		@Override
		public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id)
		{
		}

		@Override
		public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id)
		{
		}

		@Override
		public void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source, @NonNull OrganizationList organizations)
		{
		}

		@Override
		public void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception exception)
		{
		}
	}
}
