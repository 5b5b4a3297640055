/*
 * Adds session details to the shared feedback screen's text. With a current session, it appends a
 * login line when the role is "staff" (any letter case) and a team line when the launching intent
 * carries a non-blank event name. With no session, nothing is appended.
 */
package com.valrenex.blast.support;

import android.support.annotation.NonNull;

import com.valrenex.blast.R;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

public class SendFeedbackActivity extends com.valrenex.tokknox.support.SendFeedbackActivity
{
    /**
     * Intent extra key read in appendSessionInfo; callers put the event name under it when
     * starting this screen.
     */
    public static final String EXTRA_EVENT_NAME = "Extras.eventName";

    @Override
    protected void appendSessionInfo(@NonNull StringBuilder stringBuilder)
    {
        // Login name for staff users, and the event name when one was passed in
        final Session session = Session.getCurrent();
        if (null != session) {
            if (StringUtils.equalsIgnoreCase(session.getRole(), "staff")) {
                stringBuilder.append(getString(R.string.activity_send_feedback_email_template_login_id))
                        .append(": ")
                        .append(session.getUsername())
                        .append('\n');
            }
            // Read for any role, not only staff, so a non-staff user still gets the team line when
            // an event name was passed.
            final String name = getIntent().getStringExtra(EXTRA_EVENT_NAME);
            if (StringUtils.isNotBlank(name)) {
                stringBuilder.append(getString(R.string.activity_send_feedback_email_template_login_team))
                        .append(": ")
                        .append(name)
                        .append('\n');
            }
        }
    }
}
