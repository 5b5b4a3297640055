package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.tokknox.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lets the user choose one of the strings typed before under a store key, most recent first, or
 * type a new one. The chosen string is kept on the device under that key and handed to the host
 * activity, which must implement OnSavedStringChosenListener.
 */
public class AutoSavedStringsFragment extends Fragment {

    public interface OnSavedStringChosenListener {
        void onSavedStringChosen(AutoSavedStringsFragment fragment, String data);
    }

    private static final String ARGS_KEY_STORE_KEY = "AutoSavedStringsFrag.storeKey";

    private static final String ARGS_KEY_HINT_RES_ID = "AutoSavedStringsFrag.hintResId";

    private static final String PREFS_NAME = "AutoSavedStrings";

    /**
     * @param storeKey  Names the strings kept together, e.g. "locations".
     * @param hintResId The hint of the field where a new string is typed.
     */
    public static AutoSavedStringsFragment newInstance(String storeKey, int hintResId) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_STORE_KEY, storeKey);
        args.putInt(ARGS_KEY_HINT_RES_ID, hintResId);
        AutoSavedStringsFragment frag = new AutoSavedStringsFragment();
        frag.setArguments(args);
        return frag;
    }

    private OnSavedStringChosenListener listener;

    private boolean chosen;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnSavedStringChosenListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_auto_saved_strings, container, false);

        final EditText newString = (EditText) layout.findViewById(R.id.newString);
        newString.setHint(getArguments().getInt(ARGS_KEY_HINT_RES_ID));
        newString.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                choose(newString.getText().toString().trim());
                return true;
            }
        });
        layout.findViewById(R.id.useNewString).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(newString.getText().toString().trim());
            }
        });

        final ListView savedStrings = (ListView) layout.findViewById(R.id.savedStrings);
        savedStrings.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, load()));
        savedStrings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose((String) savedStrings.getItemAtPosition(position));
            }
        });
        return layout;
    }

    /**
     * Moves the string to the top of the kept ones, or adds it there, and hands it on; an empty
     * string is ignored. Only the first choice counts: the Enter key reports the action on key
     * down and again on key up, and a second tap may come before the host removes this step.
     */
    private void choose(String value) {
        if (value.isEmpty() || chosen) {
            return;
        }
        chosen = true;
        List<String> strings = load();
        strings.remove(value);
        strings.add(0, value);
        getPreferences().edit().putString(getArguments().getString(ARGS_KEY_STORE_KEY),
                                          new JSONArray(strings).toString()).apply();
        listener.onSavedStringChosen(this, value);
    }

    private List<String> load() {
        List<String> strings = new ArrayList<>();
        String json = getPreferences().getString(getArguments().getString(ARGS_KEY_STORE_KEY), "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                strings.add(arr.getString(i));
            }
        } catch (JSONException e) {
            // A damaged entry starts the list afresh.
        }
        return strings;
    }

    private SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
