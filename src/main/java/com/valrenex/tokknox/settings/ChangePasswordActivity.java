package com.valrenex.tokknox.settings;

import android.os.Bundle;

import com.valrenex.tokknox.TokKnoxActivity;

/**
 * Simple activity hosts exactly a {@link ChangePasswordFragment} to change
 * user's password.
 */
public class ChangePasswordActivity extends TokKnoxActivity
                                    implements ChangePasswordFragment.OnPasswordChangedListener {

    /**
     * Whether message instructing users why password needs to be changed. Value type is {@link Boolean}.
     */
    public static final String EXTRA_SHOW_MESSAGE = "Extras.showMessage";

    /**
     * Whether current password is required for password change. Value type is {@link Boolean}.
     */
    public static final String EXTRA_REQUIRE_CURRENT_PASSWORD = "Extras.requireCurrentPassword";

    public ChangePasswordActivity() {

    } // new ChangePasswordActivity()


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (null == savedInstanceState) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content,
                             ChangePasswordFragment.newInstance(getIntent().getBooleanExtra(EXTRA_SHOW_MESSAGE, false),
                                                                getIntent().getBooleanExtra(EXTRA_REQUIRE_CURRENT_PASSWORD, true)),
                             "ContentFragment")
                    .commit();
        }

    } // ChangePasswordActivity#onCreate()


    @Override
    public void onPasswordChanged(ChangePasswordFragment fragment) {

        setResult(RESULT_OK);
        finish();

    } // ChangePasswordActivity#onPasswordChanged()

} // ChangePasswordActivity class
