/*
 * Answers organization queries through a SpiceManager bound to OrgInfoSourceService. Both load and
 * loadBelongingOrganizations work on the whole list of the user's organizations, stored under one
 * key per user; load then picks the organization with the wanted id from that list, read from the
 * cache or the network. Each request's callback fans its outcome out to the registered listeners.
 * start() must run before requests are issued, and stop() ends the manager.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.OrgInfoSourceService;
import com.valrenex.tokknox.users.robospice.request.GetUserOrgsRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Organizations of the signed-in user through RoboSpice: the server's list of them is cached per
 * user, and a single organization is looked up in that list. Requests run between start() and stop().
 */
public class SpiceOrgInfoSource implements OrgInfoSource
{
	private static final String TAG = "SpiceOrgInfoSource";

	private final Context context;
	private final SpiceManager spiceMgr = new SpiceManager(OrgInfoSourceService.class);
	/**
	 * Callbacks iterate over a copy of this list, so a listener may add or remove listeners from
	 * within a callback without disturbing the loop.
	 */
	private final List<OrgInfoSourceListener> listeners = new ArrayList<>();

	public SpiceOrgInfoSource(@NonNull Context context)
	{
		this.context = context;
	}

	public void start()
	{
		spiceMgr.start(context);
	}

	public void stop()
	{
		spiceMgr.shouldStop();
	}

	@Override
	public void addListener(@NonNull OrgInfoSourceListener l)
	{
		// A listener is registered at most once, so each event reaches it once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	@Override
	public void removeListener(@NonNull OrgInfoSourceListener l)
	{
		listeners.remove(l);
	}

	@Override
	public void load(@NonNull final String orgId, final boolean fromCache)
	{
		RequestListener<OrganizationList> listener = new RequestListener<OrganizationList>()
		{
			@Override
			public void onRequestFailure(SpiceException e)
			{
				TokKnoxLog.w(TAG, "Failed to load organization %s. Exception: %s", orgId, e);
				// A failure is reported like an empty result: listeners hear
				// onOrganizationNotFoundInCache for a cache read or onOrganizationNotFound
				// otherwise, and never see the exception.
				onRequestSuccess(null);
			}

			@Override
			public void onRequestSuccess(OrganizationList orgs)
			{
				Organization found = null;
				// A null list, as a cache read gives when nothing is stored, leaves found null;
				// the loop does not stop early, so when two entries share the id the last one is
				// taken.
				if (orgs != null)
					for (Organization org : orgs)
						if (orgId.equals(org.getId()))
							found = org;
				for (OrgInfoSourceListener l : new ArrayList<>(listeners))
				{
					if (found != null)
						l.onOrganizationLoaded(SpiceOrgInfoSource.this, found);
					else if (fromCache)
						l.onOrganizationNotFoundInCache(SpiceOrgInfoSource.this, orgId);
					else
						l.onOrganizationNotFound(SpiceOrgInfoSource.this, orgId);
				}
			}
		};
		// The cache read accepts data of any age; the network path treats the cache as always
		// expired, so it always asks the server and stores the fresh list under the same key later
		// cache reads use.
		if (fromCache)
			spiceMgr.getFromCache(OrganizationList.class, getCacheKey(), DurationInMillis.ALWAYS_RETURNED, listener);
		else
			spiceMgr.execute(new GetUserOrgsRequest(context), getCacheKey(), DurationInMillis.ALWAYS_EXPIRED, listener);
	}

	@Override
	public void loadBelongingOrganizations()
	{
		// Same request and key as load with fromCache false, so this call also refreshes the list
		// that load reads from the cache.
		spiceMgr.execute(new GetUserOrgsRequest(context), getCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
				new RequestListener<OrganizationList>()
				{
					@Override
					public void onRequestFailure(SpiceException e)
					{
						for (OrgInfoSourceListener l : new ArrayList<>(listeners))
							l.onBelongingOrganizationsFailedToLoad(SpiceOrgInfoSource.this, e);
					}

					@Override
					public void onRequestSuccess(OrganizationList orgs)
					{
						for (OrgInfoSourceListener l : new ArrayList<>(listeners))
							l.onBelongingOrganizationsLoaded(SpiceOrgInfoSource.this, orgs);
					}
				});
	}

	/**
	 * Each user has his own list of organizations.
	 */
	private static String getCacheKey()
	{
		// Keyed by user so lists of different users are stored apart; e.g. user u1 gets the key
		// UserOrgs.u1.
		Session session = Session.getCurrent();
		return "UserOrgs." + (session != null ? session.getUserId() : "");
	}
}
