package com.valrenex.tokknox.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

/**
 * Finds the pages of a ViewPager whose adapter is a FragmentPagerAdapter.
 */
public class ViewPagerUtils
{
	/**
	 * @return The page's fragment, by the tag FragmentPagerAdapter gives it, or null when the page
	 * has not been made yet.
	 */
	public static Fragment getFragment(ViewPager pager, FragmentManager fragmentManager, int position)
	{
		return fragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
	}
}
