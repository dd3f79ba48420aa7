/*
 * Robolectric test of SearchActivity. It builds a tree of named files and folders on the phone
 * storage and on a registered SD card volume, then types queries into the toolbar's SearchView and
 * checks the names the list's adapter holds. search() sets a query and polls the main looper for
 * up to ten seconds until the adapter's file names equal the expected set. The searchView and list
 * fields are filled once the activity is built, and search() reads both. The same run opens a
 * file, picks a folder, and finally edits the query twice on a second screen.
 */
package cn.com.melvono.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: search by name across the phone storage and an SD card, open a file, go to a folder. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Set in searchOpenAndReturn before any search() call.
     */
    private SearchView searchView;
    private ListView list;

    @Test
    public void searchOpenAndReturn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileListTest.forgetFileProviderRoots();
        File phone = Environment.getExternalStorageDirectory();
        File sd = new File(phone.getParentFile(), "sdcard1");
        // mkdirs returns false for a folder that already exists, so the assertion ensures a fresh
        // tree. Docs/old also creates Docs.
        for (File f : new File[] { new File(phone, "Docs/old"), new File(phone, "Reports"), new File(phone, "music"), sd }) {
            assertTrue(f.mkdirs());
        }
        // Three of these names contain "report" in some case; .report_cache begins with a dot and
        // only shows once hidden files are allowed.
        for (String name : new String[] { "Docs/Report.TXT", "Docs/old/monthly_report.pdf", ".report_cache", "music/song.mp3" }) {
            assertTrue(new File(phone, name).createNewFile());
        }
        assertTrue(new File(sd, "sd_REPORT.doc").createNewFile());
        Context app = FileClearApplication.getInstance();
        // The SD card is registered on the application's StorageManager as removable, non-primary
        // and mounted.
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(false).setIsRemovable(true).build());

        // Pick mode is passed in here and expected back in the result when a folder is chosen.
        Intent start = new Intent().putExtra("view_mode", FileViewInteractionHub.Mode.Pick.getValue());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, start).setup();
        SearchActivity activity = controller.get();
        idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search));
        list = (ListView) activity.findViewById(R.id.file_path_list);
        View emptyView = activity.findViewById(R.id.empty_view);

        // Case ignored, every storage, hidden names left out.
        search("rEpOrT", "Report.TXT", "Reports", "monthly_report.pdf", "sd_REPORT.doc");
        assertEquals(View.GONE, emptyView.getVisibility());
        // Showing hidden names adds .report_cache. The setting is switched off again so the later
        // searches use the default.
        HiddenFileSettings.getInstance().setShowHidden(true);
        search("report", ".report_cache", "Report.TXT", "Reports", "monthly_report.pdf", "sd_REPORT.doc");
        HiddenFileSettings.getInstance().setShowHidden(false);
        // With no names the expected set is empty, so search() also waits for the list to become
        // GONE.
        search("nothing-like-this");
        assertEquals(View.VISIBLE, emptyView.getVisibility());

        // The search thread's new matches reach the list only through the main thread.
        searchView.setQuery("SONG", false);
        // The main looper is not idled during this sleep, so matches found off the main thread
        // cannot reach the adapter.
        Thread.sleep(1000);
        assertEquals(0, list.getAdapter().getCount());

        // A file opens with its view intent.
        search("SONG", "song.mp3");
        // Lays out the adapter's rows as children so getChildAt(0) exists.
        shadowOf(list).populateItems();
        // The shown path replaces the storage root with the storage's name.
        assertEquals("Phone storage/music/song.mp3",
                ((TextView) list.getChildAt(0).findViewById(R.id.file_path)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type follows from the .mp3 extension.
        assertEquals("audio/mpeg", view.getType());
        assertTrue(view.getData().toString().endsWith("/music/song.mp3"));

        // A folder goes back to the list with its storage root and the mode the screen got.
        search("reports", "Reports");
        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(activity);
        // Choosing a folder finishes the screen with RESULT_OK instead of starting a new activity.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(phone.getPath(), shadow.getResultIntent().getStringExtra("root_directory"));
        assertEquals(new File(phone, "Reports").getPath(), shadow.getResultIntent().getStringExtra("curr_directory"));
        assertEquals(FileViewInteractionHub.Mode.Pick.getValue(), shadow.getResultIntent().getIntExtra("view_mode", -1));
        // The first screen is destroyed before the second is built.
        controller.pause().stop().destroy();

        // Two edits in a row on a new screen start its one search thread once.
        ActivityController<SearchActivity> fresh = Robolectric.buildActivity(SearchActivity.class).create();
        // onQueryTextChange is called directly. No assertion follows, so the test requires only
        // that the calls complete without throwing.
        fresh.get().onQueryTextChange("a");
        fresh.get().onQueryTextChange("ab");
        fresh.destroy();
    }

    /** Types the query and waits until the list shows exactly the expected names. */
    private void search(String query, String... names) throws Exception {
        searchView.setQuery(query, false);
        Set<String> expected = new TreeSet<String>(Arrays.asList(names));
        Set<String> shown = new TreeSet<String>();
        // The deadline is wall-clock time. On timeout the loop ends and assertEquals reports the
        // last set shown.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            shown.clear();
            // Reads adapter items rather than views, so no layout is needed.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                shown.add(((FileInfo) list.getAdapter().getItem(i)).fileName);
            }
            // An empty result could match before the search even ran, since the list starts empty,
            // so an empty expectation also waits for the list to be GONE.
            if (shown.equals(expected) && (names.length > 0 || list.getVisibility() == View.GONE)) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(expected, shown);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
