/*
 * Collects an e-mail address, rejects a blank one, and sends a reset-code request through a
 * SpiceManager bound to UserApiService. A progress dialog covers the call and is dismissed before
 * the success or error message is shown. The manager is started in onStart and stopped in onStop,
 * so it is bound to the service only while the activity is started.
 */
package com.valrenex.tokknox.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.ReqPwdResetCodeRequest;
import com.valrenex.tokknox.utils.ProgressUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the server to send a password reset code to the user's e-mail, and tells
 * whether it was sent.
 */
public class ReqPwdResetCodeActivity extends TokKnoxActivity {

    /**
     * The e-mail to fill in, if known. Value type is {@link String}.
     */
    public static final String EXTRA_EMAIL = "IntentKey.email";

    private EditText        emailField;
    private View            emailError;
    private SpiceManager    spiceMgr        = new SpiceManager(UserApiService.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_pwd_reset_code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emailField = (EditText) findViewById(R.id.email);
        emailError = findViewById(R.id.emailErrorText);
        // The extra is applied only on a fresh start; after recreation the EditText restores what
        // the user typed, which the extra would otherwise overwrite.
        if (null == savedInstanceState) {
            emailField.setText(getIntent().getStringExtra(EXTRA_EMAIL));
        }

    } // ReqPwdResetCodeActivity#onCreate()


    @Override
    protected void onStart() {

        super.onStart();
        spiceMgr.start(this);

    } // ReqPwdResetCodeActivity#onStart()


    @Override
    protected void onStop() {

        // The manager is stopped before the superclass's onStop, the reverse of onStart, where it
        // starts after super.onStart.
        spiceMgr.shouldStop();
        super.onStop();

    } // ReqPwdResetCodeActivity#onStop()


    public void onSendButtonClicked(View v) {

        // The text is trimmed, so an entry of only spaces counts as blank and shows the error
        // instead of sending a request.
        final String email = emailField.getText().toString().trim();
        if (StringUtils.isBlank(email)) {
            emailError.setVisibility(View.VISIBLE);
            return;
        }
        // INVISIBLE rather than GONE keeps the error's space in the layout, so the form does not
        // shift when the error toggles.
        emailError.setVisibility(View.INVISIBLE);

        ProgressUtils.showProgressDialog(this, R.string.progress_msg_req_pwd_reset_code);
        spiceMgr.execute(new ReqPwdResetCodeRequest(email), new RequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {

                spiceException.printStackTrace();
                // Both listener branches dismiss the progress dialog before showing their message,
                // so the dialog is gone by the time the result appears.
                ProgressUtils.dismissProgressDialog(ReqPwdResetCodeActivity.this);
                ProgressUtils.showError(ReqPwdResetCodeActivity.this, R.string.error_msg_pwd_reset_code_not_sent);

            } // ReqPwdResetCodeActivity$1#onRequestFailure()

            @Override
            public void onRequestSuccess(ApiResponse result) {

                ProgressUtils.dismissProgressDialog(ReqPwdResetCodeActivity.this);
                ProgressUtils.showResult(ReqPwdResetCodeActivity.this, R.string.result_msg_pwd_reset_code_sent);

            } // ReqPwdResetCodeActivity$1#onRequestSuccess()
        });

    } // ReqPwdResetCodeActivity#onSendButtonClicked()

} // ReqPwdResetCodeActivity class
