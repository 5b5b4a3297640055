/*
 * Base activity that handles the Up button, wires a toolbar as the support action bar, and records
 * analytics. Both analytics helpers look up the application's "Analytics" service and silently
 * skip recording when none is registered. setUpAppBar enables the Up arrow, whose taps arrive in
 * onOptionsItemSelected as android.R.id.home.
 */
package com.valrenex.tokknox;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class TokKnoxActivity
        extends ActionBarActivity
{
    private static final String TAG = "TokKnoxActivity";

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True marks the item as handled; only the default branch asks the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                final Intent upIntent = NavUtils.getParentActivityIntent(this);

                // With no parent declared, back navigation is used instead of Up.
                if (null == upIntent) {
                    TokKnoxLog.w(TAG, "Parent of activity %s not specified in " +
                            "AndroidManifest.xml, up navigation is performed by onBackPressed().",
                            getClass().getSimpleName());
                    onBackPressed();
                    break;
                }

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task when
                    // navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                }
                else {
                    // This activity is part of this app's task, so simply navigate up to the logical
                    // parent activity.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    // Finishing after the CLEAR_TOP start keeps this activity from staying on the
                    // back stack beneath its parent.
                    finish();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void recordScreenView(String screenViewId, String applicationId)
    {
        // The cast requires the application class to be TokKnoxApplication, or it throws
        // ClassCastException.
        final TokKnoxApplication application = (TokKnoxApplication) getApplication();
        final AnalyticsService service =
                (AnalyticsService) application.getService("Analytics");
        if (null != service) {
            service.recordScreenView(screenViewId, applicationId);
        }
    }

    protected void recordAnalyticsEvent(String category, String action, String label)
    {
        final TokKnoxApplication application = (TokKnoxApplication) getApplication();
        final AnalyticsService service =
                (AnalyticsService) application.getService("Analytics");
        if (null != service) {
            service.recordEvent(category, action, label);
        }
    }

    protected void setUpAppBar(int appBarResId)
    {
        // Must run after the layout is set, or findViewById cannot find the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(appBarResId);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }
}
