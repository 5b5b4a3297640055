/*
 * Hosts a multi-step screen for creating a calendar event, where each step is a fragment swapped
 * into one container and recorded on the fragment back stack. goToFragment pushes each step's
 * title onto titlesStack, and onBackPressed pops that stack in step with the back stack, so the
 * two must only ever change together. The chosen day (desiredDate) and the title stack are saved
 * and restored across recreation. Results from pickers, dialogs and the title activity are routed
 * to the live step fragment, which is found by the tag it was added under.
 */
package com.valrenex.tokknox.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.doomonafireball.betterpickers.recurrencepicker.RecurrencePickerDialog;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class NewEventActivity extends TokKnoxActivity implements NewEventFragment.OnActionListener,
                                                                 NewEventDetailsFragment.OnActionListener,
                                                                 AutoSavedStringsFragment.OnSavedStringChosenListener,
                                                                 ChooseColorDialog.OnColorSelectedListener,
                                                                 RecurrencePickerDialog.OnRecurrenceSetListener {

    private static final int REQUEST_CODE_CHOOSE_TITLE = 1;

    /**
     * Bundle key for the title stack, which is stored as an ArrayList of string resource IDs.
     */
    private static final String STATE_KEY_TITLES_STACK = "com.valrenex.tokknox.calendar.NewEventActivity.titlesStack";

    /**
     * The day the new event is aimed at, normalised to 09:00:00.000 on first creation and used to
     * seed the start and end times of the details step.
     */
    protected Calendar desiredDate;

    /**
     * Title resource IDs of the steps on the back stack, bottom first; its size tracks the
     * fragment back stack entry count.
     */
    private Stack<Integer> titlesStack = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_event);
        setUpAppBar(R.id.appBar);
        // On recreation the fragment manager restores the fragments and back stack, so only the
        // date and titles are rebuilt here; calling goToFragment again would push a second initial
        // step.
        if (savedInstanceState != null) {
            desiredDate = Calendar.getInstance();
            desiredDate.setTimeInMillis(savedInstanceState.getLong("FragArgKeys.NewEventDate"));
            // The saved list was copied from the Stack bottom to top, so pushing in list order
            // rebuilds the same stack; for example [new event, details] ends with details on top.
            for (Integer i : savedInstanceState.getIntegerArrayList(STATE_KEY_TITLES_STACK)) {
                titlesStack.push(i);
            }
            setTitle(titlesStack.peek());
        } else {
            // -1 marks a missing extra, in which case today is used.
            long desiredDateMs = getIntent().getLongExtra("FragArgKeys.NewEventDate", -1);
            if (-1L != desiredDateMs) {
                desiredDate = Calendar.getInstance();
                desiredDate.setTimeInMillis(desiredDateMs);
            } else {
                desiredDate = Calendar.getInstance();
            }
            // Whatever time the caller passed, the event defaults to 9 AM on that day; a value at
            // 15:30 becomes 09:00:00.000 on the same date.
            desiredDate.set(Calendar.HOUR_OF_DAY, 9);
            desiredDate.set(Calendar.MINUTE, 0);
            desiredDate.set(Calendar.SECOND, 0);
            desiredDate.set(Calendar.MILLISECOND, 0);

            goToFragment(getInitialFragment(), "InitialFragment", getInitialTitleResId());
        }
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // With only the initial step left, the activity closes instead of popping to an empty
        // container.
        if (1 == count) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
            // Drops the title of the step being left and shows the one beneath, so [new event,
            // details] goes back to the new event title.
            titlesStack.pop();
            setTitle(titlesStack.peek());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("FragArgKeys.NewEventDate", desiredDate.getTimeInMillis());
        outState.putIntegerArrayList(STATE_KEY_TITLES_STACK, new ArrayList<Integer>(titlesStack));
    }

    /**
     * Overriding this hook together with getInitialTitleResId changes the first step;
     * onActivityResult still looks the first step up by the "InitialFragment" tag and casts it to
     * NewEventFragment.
     */
    protected Fragment getInitialFragment() {
        return new NewEventFragment();
    }

    protected int getInitialTitleResId() {
        return R.string.fragment_new_event_title;
    }

    protected void goToFragment(Fragment frag, String tag, int newTitleResId) {
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction tx = fragMgr.beginTransaction();
        // The first two animations run on forward navigation and the last two when the back stack
        // is popped.
        tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                               R.anim.slide_in_left, R.anim.slide_out_right);
        tx.replace(R.id.fragmentContainer, frag, tag);
        // Every step, including the first, goes on the back stack, which is why onBackPressed
        // counts one entry as the last step.
        tx.addToBackStack(null);
        tx.commit();
        titlesStack.push(newTitleResId);
        setTitle(newTitleResId);
    }

    @Override
    public void onChooseEventTitle(NewEventFragment fragment) {
        startActivityForResult(new Intent(this, ChooseEventTitleActivity.class), REQUEST_CODE_CHOOSE_TITLE);
    }

    @Override
    public void onEditDetails(NewEventFragment fragment) {
        NewEventDetailsFragment frag = new NewEventDetailsFragment();
        Bundle args = new Bundle();
        args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.title", fragment.getTitle());
        args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarId",
                       fragment.getCalendarId());
        args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarName",
                       fragment.getCalendarName());
        args.putInt("IntentKey.calendarColor", fragment.getCalendarColor());
        // Only year, month and day are copied, so the start keeps the current clock hour rather
        // than desiredDate's hour, with minutes, seconds and milliseconds cleared.
        Calendar guess = Calendar.getInstance();
        guess.set(desiredDate.get(Calendar.YEAR),
                  desiredDate.get(Calendar.MONTH),
                  desiredDate.get(Calendar.DAY_OF_MONTH));
        guess.set(Calendar.MINUTE, 0);
        guess.set(Calendar.SECOND, 0);
        guess.set(Calendar.MILLISECOND, 0);
        args.putLong("com.valrenex.tokknox.calendar.NewEventDetailsFragment.startTime",
                     guess.getTimeInMillis());
        // The end defaults to one hour after the start; Calendar.add rolls into the next day, so
        // 23:00 becomes 00:00 the following day.
        guess.add(Calendar.HOUR_OF_DAY, 1);
        args.putLong("com.valrenex.tokknox.calendar.NewEventDetailsFragment.endTime",
                     guess.getTimeInMillis());
        frag.setArguments(args);
        goToFragment(frag, "EditDetails", R.string.fragment_new_event_details_title);
    }

    @Override
    public void onCompletion(NewEventFragment fragment, Event newEvent) {
        finish();
    }

    @Override
    public void onAction(NewEventDetailsFragment fragment, int action, Object data) {
        switch (action) {
            // Reports success to whoever started this activity for a result and closes it.
            case NewEventDetailsFragment.ACTION_SAVED:
                setResult(RESULT_OK);
                finish();
                break;

            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    @Override
    public void onSavedStringChosen(AutoSavedStringsFragment fragment, String data) {
        // The chooser fragment's tag tells which details field the chosen string fills;
        // StringUtils.equals tolerates a null tag, and any other tag is ignored.
        String tag = fragment.getTag();
        if (StringUtils.equals("ChooseLocation", tag)) {
            NewEventDetailsFragment frag =
                    (NewEventDetailsFragment) getSupportFragmentManager().findFragmentByTag("EditDetails");
            frag.setLocation(data);
            // Pops the chooser step, returning to the details step and restoring its title.
            onBackPressed();
        } else if (StringUtils.equals("ChooseSubLocation", tag)) {
            NewEventDetailsFragment frag =
                    (NewEventDetailsFragment) getSupportFragmentManager().findFragmentByTag("EditDetails");
            frag.setSubLocation(data);
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_CHOOSE_TITLE == requestCode) {
            if (RESULT_OK == resultCode) {
                NewEventFragment frag =
                    (NewEventFragment) getSupportFragmentManager().findFragmentByTag("InitialFragment");
                // Applies the chosen title to the first step, found by the tag given in onCreate.
                frag.setTitle(data.getStringExtra("ChooseEventTitle.title"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onColorSelected(ChooseColorDialog dialog, int color) {
        // The details step is found by the "EditDetails" tag set in onEditDetails.
        NewEventDetailsFragment frag =
                (NewEventDetailsFragment) getSupportFragmentManager().findFragmentByTag("EditDetails");
        frag.setColor(color);
    }

    @Override
    public void onRecurrenceSet(String rrule) {
        NewEventDetailsFragment frag =
                (NewEventDetailsFragment) getSupportFragmentManager().findFragmentByTag("EditDetails");
        frag.setRecurrenceRule(rrule);
    }
}
