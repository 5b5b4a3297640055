/*
 * Builds a WebView as the fragment's whole view. It loads the home URL from the arguments unless
 * saved WebView state can be restored, and saves that state with the fragment's own so the page
 * and its history survive recreation. Subclasses reach the view through getWebView, which is null
 * until onCreateView runs.
 */
package com.valrenex.tokknox.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A browser pane: shows the page of the argument "BrowserFrag.homeUrl" and keeps the links it
 * follows inside the pane. "BrowserFrag.title" names the page.
 */
public class BrowserFragment extends Fragment
{
	public static final String ARGS_KEY_HOME_URL = "BrowserFrag.homeUrl";
	public static final String ARGS_KEY_TITLE = "BrowserFrag.title";

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// restoreState returns null when the bundle holds no usable WebView state, so a fresh
		// start and a failed restore both load the home URL.
		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
			webView.loadUrl(getArguments().getString(ARGS_KEY_HOME_URL));
		return webView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// webView stays null if the view was never created.
		if (webView != null)
			webView.saveState(outState);
	}

	public String getTitle()
	{
		return getArguments().getString(ARGS_KEY_TITLE);
	}

	protected WebView getWebView()
	{
		return webView;
	}
}
