package com.valrenex.tokknox.calendar;

import android.content.Intent;
import android.os.Bundle;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

/**
 * Lets the user choose an event title typed before or type a new one, and returns it as the
 * "ChooseEventTitle.title" extra with RESULT_OK.
 */
public class ChooseEventTitleActivity extends TokKnoxActivity
        implements AutoSavedStringsFragment.OnSavedStringChosenListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                                       .add(android.R.id.content,
                                            AutoSavedStringsFragment.newInstance("titles", R.string.hint_new_event_title))
                                       .commit();
        }
    }

    @Override
    public void onSavedStringChosen(AutoSavedStringsFragment fragment, String data) {
        setResult(RESULT_OK, new Intent().putExtra("ChooseEventTitle.title", data));
        finish();
    }
}
