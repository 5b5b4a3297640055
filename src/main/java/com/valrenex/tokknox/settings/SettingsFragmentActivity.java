/*
 * Picks its screen from the intent. With EXTRA_SHOW_ACCOUNT it adds the account fragment through
 * the support fragment manager; otherwise it adds the settings fragment through the platform
 * fragment manager. Each fragment's class is named by a string resource. As the preference click
 * listener it opens this same activity in account mode, or the password change screen, and as the
 * account listener it finishes once the account is saved.
 */
package com.valrenex.tokknox.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

/**
 * Hosts the app's settings fragment, or its account fragment when started with
 * {@link #EXTRA_SHOW_ACCOUNT}. The app names both classes in its configuration strings.
 */
public class SettingsFragmentActivity extends TokKnoxActivity
                                      implements Preference.OnPreferenceClickListener, OnAccountUpdatedListener {

    /**
     * Whether the account screen is shown instead of the settings. Value type is {@link Boolean}.
     */
    public static final String EXTRA_SHOW_ACCOUNT = "Extras.showAccount";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title is set on every creation, but the fragment is added only when
        // savedInstanceState is null, because a recreated activity gets its fragment back from the
        // manager.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ACCOUNT, false)) {
            setTitle(R.string.pref_title_account);
            if (null == savedInstanceState) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content,
                                 android.support.v4.app.Fragment.instantiate(this, getString(R.string.appconfig_account_fragment_class)),
                                 "ContentFragment")
                        .commit();
            }
        }
        else if (null == savedInstanceState) {
            // The settings class is instantiated as an android.app.Fragment, so it has to go
            // through the platform manager, not the support one.
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content,
                             android.app.Fragment.instantiate(this, getString(R.string.appconfig_settings_fragment_class)),
                             "ContentFragment")
                    .commit();
        }

    } // SettingsFragmentActivity#onCreate()


    @Override
    public boolean onPreferenceClick(Preference preference) {

        boolean handled = true;
        if ("pref_key_account".equals(preference.getKey())) {
            startActivity(new Intent(this, SettingsFragmentActivity.class).putExtra(EXTRA_SHOW_ACCOUNT, true));
        }
        else if ("pref_key_change_password".equals(preference.getKey())) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        }
        else {
            // For any other key the method returns false, and the click is left to the
            // preference's default handling.
            handled = false;
        }
        return handled;

    } // SettingsFragmentActivity#onPreferenceClick()


    @Override
    public void onAccountUpdated() {

        // Finishing returns to the screen that started account mode.
        finish();

    } // SettingsFragmentActivity#onAccountUpdated()

} // SettingsFragmentActivity class
