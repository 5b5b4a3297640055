package com.valrenex.tokknox.settings;

import android.os.Bundle;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.browser.BrowserFragment;

/**
 * Shows the web page of the intent's data Uri, titled by {@link #EXTRA_TITLE}.
 */
public class DisplayWebpageActivity extends TokKnoxActivity {

    /**
     * The screen's title. Value type is {@link CharSequence}.
     */
    public static final String EXTRA_TITLE = "Extras.Title";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(getIntent().getCharSequenceExtra(EXTRA_TITLE));
        if (null == savedInstanceState) {
            Bundle args = new Bundle();
            args.putString(BrowserFragment.ARGS_KEY_HOME_URL, getIntent().getDataString());
            BrowserFragment frag = new BrowserFragment();
            frag.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, frag, "ContentFragment")
                    .commit();
        }

    } // DisplayWebpageActivity#onCreate()

} // DisplayWebpageActivity class
