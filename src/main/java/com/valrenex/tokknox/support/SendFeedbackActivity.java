package com.valrenex.tokknox.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.valrenex.tokknox.R;

/**
 * Composes the feedback e-mail, with the app's and the device's details and the session's lines
 * that {@link #appendSessionInfo} adds, hands it to an e-mail app and finishes.
 */
public class SendFeedbackActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        StringBuilder body = new StringBuilder(getString(R.string.activity_send_feedback_email_template,
                getString(R.string.app_version), Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE));
        appendSessionInfo(body);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.activity_send_feedback_email_address), null))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_send_feedback_email_subject))
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_msg_no_email_app, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Adds the current session's details to the e-mail body, one line each.
     */
    protected void appendSessionInfo(@NonNull StringBuilder stringBuilder)
    {
    }
}
