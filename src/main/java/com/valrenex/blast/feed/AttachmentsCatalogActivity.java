/*
 * Opens a catalog of attachment previews: it parses the intent extra from JSON with Gson into a
 * list of preview entries and shows them in an AttachmentsCatalogFragment that fills the content
 * area.
 */
package com.valrenex.blast.feed;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.tokknox.TokKnoxActivity;

import java.util.List;

public class AttachmentsCatalogActivity extends TokKnoxActivity {
    /**
     * The value must be a JSON array of {@link com.valrenex.blast.feed.model.FeedEntry.PreviewInfo}
     * objects.
     */
    public static final String EXTRA_ATTACHMENT_PREVIEWS = "Extras.AttPreviews";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, so parsing and replacing
        // happen only on first creation.
        if (savedInstanceState == null) {
            List<FeedEntry.PreviewInfo> attachmentPreviews = null;
            String json = getIntent().getStringExtra(EXTRA_ATTACHMENT_PREVIEWS);
            if (json != null) {
                Gson gson = new Gson();
                attachmentPreviews = gson.fromJson(json, new TypeToken<List<FeedEntry.PreviewInfo>>(){}.getType());
            }

            // Both a missing extra and the JSON literal null give null here, and launching then
            // fails with this exception.
            if (attachmentPreviews == null) {
                throw new IllegalArgumentException("Missing EXTRA_ATTACHMENT_PREVIEWS in intent!");
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AttachmentsCatalogFragment.newInstance(attachmentPreviews), "ContentFragment")
                    .commit();
        }
    }
}
