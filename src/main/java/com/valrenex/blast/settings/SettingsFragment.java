/*
 * Builds the general settings screen from the preferences XML and adjusts it for the current
 * session. Account and change-password entries stay, with the username as summary, only when the
 * session role equals "staff" ignoring case; otherwise both are removed. Clicks on those two
 * entries go to the host activity's click listener. The version entry shows the installed
 * package's version name. Terms and privacy entries open a webpage activity. Clear cache reports
 * its outcome in a snackbar.
 */
package com.valrenex.blast.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.valrenex.blast.R;
import com.valrenex.tokknox.settings.DisplayWebpageActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * General settings screen.
 */
public class SettingsFragment extends PreferenceFragment {
    
    private Preference.OnPreferenceClickListener prefClickListener;
    
    //region - Lifecycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Preference.OnPreferenceClickListener or this cast
        // throws ClassCastException. onAttach runs before onCreate, so the listener is set by the
        // time preferences are wired.
        prefClickListener = (Preference.OnPreferenceClickListener)activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        final Session current = Session.getCurrent();
        
        // Account preferences are only shown to staff
        if (StringUtils.equalsIgnoreCase(current.getRole(), "staff")) {
            Preference acctPref = findPreference("pref_key_account");
            acctPref.setSummary(current.getUsername());
            acctPref.setOnPreferenceClickListener(prefClickListener);
    
            Preference changePasswordPref = findPreference("pref_key_change_password");
            changePasswordPref.setOnPreferenceClickListener(prefClickListener);
        } else {
            // Both entries are removed from this category, so they must be its direct children in
            // the XML.
            PreferenceCategory appCategory = (PreferenceCategory)findPreference("pref_key_app_category");
            appCategory.removePreference(findPreference("pref_key_account"));
            appCategory.removePreference(findPreference("pref_key_change_password"));
        }
        
        // Version info
        try {
            // Flags 0 fetch only basic package info. A NameNotFoundException is just logged and
            // leaves the version summary as defined in the XML.
            PackageInfo pkgInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
            findPreference("pref_key_version").setSummary(pkgInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Terms of service
        Preference pref = findPreference("pref_key_terms_of_service");
        // The preference framework starts this intent on click. The URL from resources is the
        // intent data, and the entry's own title travels as the "Extras.Title" extra.
        pref.setIntent(new Intent(getActivity(), DisplayWebpageActivity.class).
                setData(Uri.parse(getString(R.string.appconfig_terms_of_service_url))).
                putExtra("Extras.Title", pref.getTitle()));
        
        // Privacy policy
        pref = findPreference("pref_key_privacy_policy");
        pref.setIntent(new Intent(getActivity(), DisplayWebpageActivity.class).
                setData(Uri.parse(getString(R.string.appconfig_privacy_policy_url))).
                putExtra("Extras.Title", pref.getTitle()));
        
        // Clear cache
        pref = findPreference("pref_key_clear_cache");
        // Returning true marks the click as handled.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearCache();
                return true;
            }
        });
    }
    //endregion
    
    //region - UI Helpers
    private void clearCache() {
        // On success a short snackbar confirms. On failure an indefinite snackbar offers Retry,
        // and its action calls this method again, so each failed attempt shows a new snackbar.
        Activity context = getActivity();
        if (CacheDirectoryUtils.clearCache(context)) {
            SnackbarManager.show(
                    Snackbar.with(context).
                            duration(Snackbar.SnackbarDuration.LENGTH_SHORT).
                            text(R.string.info_msg_clear_cache),
                    context);
        } else {
            SnackbarManager.show(
                    Snackbar.with(context).
                            duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE).
                            text(R.string.error_msg_clear_cache).
                            actionLabel(R.string.action_retry).
                            actionColorResource(R.color.color_accent).
                            actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    clearCache();
                                }
                            }),
                    context);
        }
    }
    //endregion
}
