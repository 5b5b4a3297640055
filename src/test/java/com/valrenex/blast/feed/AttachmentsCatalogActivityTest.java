/*
 * The catalog is fed a JSON array of two previews through its intent extra, and the stub server
 * started in setUp supplies the files. installViewer registers an outside activity with
 * Robolectric's package manager, so an ACTION_VIEW intent for a file of the given type resolves.
 * The test checks the opened file byte for byte against the server's copy. It then stops the
 * server, so the second tap can only succeed by using the local file.
 */
package com.valrenex.blast.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/**
 * J7: a feed entry's attachments as a grid; a tap downloads the file from the server and opens it,
 * a second tap opens the cached copy.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsCatalogActivityTest {
    private ApiServer server;

    /** Lets another app open files of the type, as a device's viewer would. */
    static void installViewer(String type) throws Exception {
        // The component is placed in another package so the view intent is handled outside the
        // app; addActivityIfNotPresent registers it only once.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter matches only file: URIs of the given MIME type, which is the form of the
        // intent that the test asserts.
        filter.addDataScheme("file");
        filter.addDataType(type);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.bindServices();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void tapDownloadsAndOpensThenUsesTheCachedCopy() throws Exception {
        installViewer("image/*");
        // The image preview has both a media file and a preview file, and the video has only a
        // media file and a duration; both become grid cells, giving a count of 2.
        String previews = "[{\"mediaType\":\"image\",\"mediaFileName\":\"expo-opening.png\",\"previewFileName\":\"expo-opening_preview.png\"},"
                + "{\"mediaType\":\"video\",\"mediaFileName\":\"expo-opening.mp4\",\"duration\":42000}]";
        final Activity activity = Robolectric.buildActivity(AttachmentsCatalogActivity.class,
                new Intent().putExtra(AttachmentsCatalogActivity.EXTRA_ATTACHMENT_PREVIEWS, previews)).setup().get();
        GridView grid = (GridView) activity.findViewById(android.R.id.list);
        assertEquals(2, grid.getAdapter().getCount());

        // A click at position 0 taps the image cell; the view argument is null because no cell
        // view is needed.
        grid.performItemClick(null, 0, 0);
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // below still returns it.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/*", opened.getType());
        File copy = new File(opened.getData().getPath());
        // The opened file must be identical to the file stored in the server's filesDir.
        assertArrayEquals(Files.readAllBytes(new File(server.filesDir, "expo-opening.png").toPath()), Files.readAllBytes(copy.toPath()));

        // The second tap opens the cached copy at once, with no download.
        server.stop();
        // With the server stopped, a second download could not succeed, so the same path must come
        // from the cached copy.
        grid.performItemClick(null, 0, 0);
        assertEquals(copy.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
        // A null here shows that the second tap started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
