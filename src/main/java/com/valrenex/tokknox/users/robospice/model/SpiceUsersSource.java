/*
 * Answers user and group queries through a SpiceManager bound to UsersSourceService, whose cache
 * directory is scoped by session, so the keys here need only the user id or a fixed name. Each
 * load starts a request or a cache read and passes a RequestListener that fans the outcome out to
 * every registered listener. Groups share one listener object, while each user load gets its own
 * that remembers the id. Requests need start() first.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UsersSourceService;
import com.valrenex.tokknox.users.robospice.request.GetGroupsRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserInfoRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Users and groups loaded through RoboSpice; requests can only run between start() and stop().
 * Listeners are called on the main thread.
 */
public class SpiceUsersSource implements UsersSource
{
	private static final String CACHE_KEY_GROUPS = "Groups";
	private static final String CACHE_KEY_USER_PREFIX = "User.";

	private Context context;
	private SpiceManager spiceMgr = new SpiceManager(UsersSourceService.class);
	// Listeners may be added from a worker thread while callbacks run on the main thread.
	private List<UsersSourceListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * One instance serves every loadGroups call, since a groups result carries nothing specific to
	 * the call that made it.
	 */
	private RequestListener<GroupsList> groupsListener = new RequestListener<GroupsList>()
	{
		@Override
		public void onRequestFailure(SpiceException e)
		{
			// A server failure reaches listeners with its exception; only the cache path reports a
			// missing value, as onGroupsNotFoundInCache.
			for (UsersSourceListener l : listeners)
				l.onGroupsFailedToLoad(SpiceUsersSource.this, e);
		}

		@Override
		public void onRequestSuccess(GroupsList groups)
		{
			// Only a cache read gives null, when nothing is cached.
			for (UsersSourceListener l : listeners)
			{
				if (groups != null)
					l.onGroupsLoaded(SpiceUsersSource.this, groups);
				else
					l.onGroupsNotFoundInCache(SpiceUsersSource.this);
			}
		}
	};

	public SpiceUsersSource(@NonNull Context context)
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
	public void addListener(@NonNull UsersSourceListener l)
	{
		// A listener added twice is kept once, so each event reaches it once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	@Override
	public void removeListener(@NonNull UsersSourceListener l)
	{
		listeners.remove(l);
	}

	@Override
	public void load(@NonNull String userId)
	{
		// ALWAYS_RETURNED makes any cached copy acceptable whatever its age, so the server is
		// asked only when none is stored; e.g. load("u7") looks under key User.u7 first.
		spiceMgr.execute(new GetUserInfoRequest(userId), CACHE_KEY_USER_PREFIX + userId, DurationInMillis.ALWAYS_RETURNED, new UserListener(userId));
	}

	@Override
	public void load(@NonNull String userId, boolean fromCache)
	{
		// All user loads share the key User.<id>, so a server load here replaces the copy that
		// later cache reads return.
		if (fromCache)
			spiceMgr.getFromCache(User.class, CACHE_KEY_USER_PREFIX + userId, DurationInMillis.ALWAYS_RETURNED, new UserListener(userId));
		else
			spiceMgr.execute(new GetUserInfoRequest(userId), CACHE_KEY_USER_PREFIX + userId, DurationInMillis.ALWAYS_EXPIRED, new UserListener(userId));
	}

	@Override
	public void loadGroups(boolean fromCache)
	{
		// A cache read answers null when nothing is stored, which groupsListener turns into
		// onGroupsNotFoundInCache; the server path overwrites the Groups entry.
		if (fromCache)
			spiceMgr.getFromCache(GroupsList.class, CACHE_KEY_GROUPS, DurationInMillis.ALWAYS_RETURNED, groupsListener);
		else
			spiceMgr.execute(new GetGroupsRequest(context), CACHE_KEY_GROUPS, DurationInMillis.ALWAYS_EXPIRED, groupsListener);
	}

	/**
	 * Carries the requested id because the failure and empty-cache callbacks get no user to take
	 * it from; both become onUserNotFound, so listeners get the same callback for a missing user
	 * and a failed load.
	 */
	private class UserListener implements RequestListener<User>
	{
		private String userId;

		UserListener(String userId)
		{
			this.userId = userId;
		}

		@Override
		public void onRequestFailure(SpiceException e)
		{
			for (UsersSourceListener l : listeners)
				l.onUserNotFound(SpiceUsersSource.this, userId);
		}

		@Override
		public void onRequestSuccess(User user)
		{
			// Only a cache read gives null, when nothing is cached.
			for (UsersSourceListener l : listeners)
			{
				if (user != null)
					l.onUserLoaded(SpiceUsersSource.this, user);
				else
					l.onUserNotFound(SpiceUsersSource.this, userId);
			}
		}
	}
}
