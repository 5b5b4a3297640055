/*
 * Loads the signed-in organization through a SpiceOrgInfoSource that runs from onCreate to
 * onDestroy. Each load rebuilds the bookmarks from the dashboard's modules whose ID is the web
 * module ID. The open bookmark's index survives recreation through the saved state. The first
 * bookmark opens once the bookmarks have arrived and showWebView has marked the page shown,
 * whichever of the two comes second.
 */
package com.valrenex.tokknox.browser;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser page of the signed-in organization: its bookmarks are the web modules of the
 * organization's dashboard. The first bookmark opens when the page is first shown.
 */
public class OrgBrowserFragment extends BrowserFragment
{
	private static final String STATE_KEY_BOOKMARK = "StateKey.bookmark";
	private static final String WEB_MODULE_ID = "com.valrenex.gps.web";

	private final List<Module> bookmarks = new ArrayList<>();
	private SpiceOrgInfoSource orgInfoSource;
	/**
	 * Index into bookmarks of the page loaded, -1 while none is; restored in onCreate.
	 */
	private int bookmark = -1;
	/**
	 * Set only by showWebView; until then a load fills the bookmarks but opens none.
	 */
	private boolean shown;

	private final OrgInfoSource.OrgInfoSourceListener orgListener = new OrgInfoSource.SimpleOrgInfoSourceListener()
	{
		@Override
		public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization organization)
		{
			// Each load replaces the list, so a reload does not duplicate bookmarks.
			bookmarks.clear();
			Organization.Extras extras = organization.getExtras();
			if (extras != null && extras.dashboard != null && extras.dashboard.getModules() != null)
				for (Module module : extras.dashboard.getModules())
					if (StringUtils.equalsIgnoreCase(WEB_MODULE_ID, module.getId()))
						bookmarks.add(module);
			// A bookmark restored from saved state is 0 or more, so it is not reopened here; the
			// page comes back through the WebView state the base class restores.
			if (shown && bookmark < 0 && !bookmarks.isEmpty())
				goToBookmark(0);
		}

		@Override
		public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id)
		{
			// After a cache miss, asks again with false as the second argument, where onCreate
			// asked with true.
			orgInfoSource.load(id, false);
		}
	};

	public OrgBrowserFragment()
	{
		// Blank until a bookmark opens.
		Bundle args = new Bundle();
		args.putString(ARGS_KEY_HOME_URL, "about:blank");
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			bookmark = savedInstanceState.getInt(STATE_KEY_BOOKMARK, -1);
		orgInfoSource = new SpiceOrgInfoSource(getActivity());
		orgInfoSource.addListener(orgListener);
		orgInfoSource.start();
		Session session = Session.getCurrent();
		// Without a session or an org ID nothing is loaded and the bookmarks stay empty.
		if (session != null && session.getOrgId() != null)
			orgInfoSource.load(session.getOrgId(), true);
	}

	@Override
	public void onDestroy()
	{
		orgInfoSource.removeListener(orgListener);
		orgInfoSource.stop();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_KEY_BOOKMARK, bookmark);
	}

	/**
	 * Called when the page comes into view: opens the first bookmark unless one is open.
	 */
	public void showWebView()
	{
		shown = true;
		if (bookmark < 0 && !bookmarks.isEmpty())
			goToBookmark(0);
	}

	/**
	 * @return The open bookmark's name, or null.
	 */
	@Override
	public String getTitle()
	{
		return bookmark >= 0 && bookmark < bookmarks.size() ? bookmarks.get(bookmark).getName() : null;
	}

	public void goToBookmark(int position)
	{
		// Out-of-range positions and calls made before the view exists are ignored and leave
		// bookmark unchanged.
		if (position < 0 || position >= bookmarks.size() || getWebView() == null)
			return;
		bookmark = position;
		// The URL is the module's "url" string parameter.
		getWebView().loadUrl(bookmarks.get(position).getStringParam("url"));
	}
}
