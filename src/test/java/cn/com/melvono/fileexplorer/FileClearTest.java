/*
 * Drives FileClearActivity through a scan, toggling kinds of trash, a clean, and two later visits
 * that find nothing. The test builds cache folders, an app cache, a leftover folder, an empty
 * folder, an APK and an ordinary document on fake storage. The button text carries the screen's
 * state: Scan, then Clean, then Done. waitFor runs the main looper one task at a time and records
 * each progress line shown in storage_info into progressLines. The assertions then check that set
 * along with the row sizes and the total.
 */
package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: scan the four kinds of trash, switch kinds, clean, and a scan that finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class FileClearTest {
    /**
     * A set of every text storage_info showed while waitFor ran; repeats collapse into one entry.
     */
    private final Set<String> progressLines = new HashSet<String>();

    @Test
    public void scanSwitchAndClean() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File root = Environment.getExternalStorageDirectory();
        // The three cache files total 3000 + 4000 + 2000 = 9000 bytes, the size expected in the
        // first row.
        File cache = write(new File(root, "Downloads/cache/page.tmp"), 3000);
        File ucCache = write(new File(root, "UCDownloads/cache/uc.tmp"), 4000);
        File appCache = write(new File(root, "cn.com.melvono.fileexplorer/img.tmp"), 2000);
        File leftover = write(new File(root, "taobao/data.bin"), 5000);
        File empty = new File(root, "old/empty");
        assertTrue(empty.mkdirs());
        File apk = write(new File(root, "Download/game.apk"), 7000);
        File doc = write(new File(root, "docs/notes.txt"), 100);
        // An empty folder's reported length is taken from the file system, not assumed to be zero.
        long emptySize = empty.length();

        FileClearActivity activity = Robolectric.buildActivity(FileClearActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.file_clear_list);
        Button button = (Button) activity.findViewById(R.id.button_file_clear);
        // Builds the row views so that getChildAt can reach each row.
        shadowOf(list).populateItems();
        assertEquals("Scan", button.getText().toString());
        assertEquals(4, list.getCount());
        // Row 3 holds APKs, which start unchecked.
        assertCheck(list, 3, false);

        // APKs are off until the user confirms.
        shadowOf(list).performItemClick(3);
        // Clicking the APK row opens a confirmation, and only its positive button checks the row.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertCheck(list, 3, true);

        button.performClick();
        // "Clean" on the button means the scan has ended.
        waitFor(button, "Clean");
        // One progress line must have named the folder holding the leftover file, after the
        // scan-info prefix.
        assertTrue(progressLines.contains(activity.getString(R.string.file_clear_scan_info) + leftover.getParent()));
        assertEquals("Scan finished", ShadowToast.getTextOfLatestToast());
        // Expected sizes in row order: caches, leftovers, empty folders, APKs.
        long[] sizes = {9000, 5000, emptySize, 7000};
        for (int i = 0; i < 4; i++) {
            assertEquals(StorageUtils.formatSize(sizes[i]), rowText(list, i, R.id.item_size));
        }
        // With every row checked, the total is the sum of all four.
        assertTotal(activity, 9000 + 5000 + emptySize + 7000);

        // Switching leftovers off takes their size out of the total and keeps them on clean.
        shadowOf(list).performItemClick(1);
        // Unchecking a row takes effect through the looper before the total is read.
        ShadowLooper.idleMainLooper();
        assertCheck(list, 1, false);
        assertTotal(activity, 9000 + emptySize + 7000);

        button.performClick();
        waitFor(button, "Done");
        assertEquals("Clean finished", ShadowToast.getTextOfLatestToast());
        // The leftover survives because its row was off; the document was never trash.
        assertTrue(leftover.exists() && doc.exists());
        // Not only the empty folder but its parent "old", which held nothing else, is gone.
        assertFalse(cache.exists() || ucCache.exists() || appCache.exists() || empty.getParentFile().exists()
                || apk.exists());
        // A press at Done closes the screen.
        button.performClick();
        assertTrue(activity.isFinishing());

        // A new visit starts over; with only ordinary files left the scan says so and is done.
        for (String emptied : new String[] {"Downloads", "UCDownloads", "Download"}) {
            // Removes the folders the clean emptied, so they aren't found as empty folders on the
            // next scan.
            FileUtils.deleteFile(activity, new File(root, emptied).getPath());
        }
        // A new activity starts at Scan again, with no state carried over from the last visit.
        activity = Robolectric.buildActivity(FileClearActivity.class).setup().get();
        button = (Button) activity.findViewById(R.id.button_file_clear);
        assertEquals("Scan", button.getText().toString());
        button.performClick();
        waitFor(button, "Done");
        assertEquals("No trash found", ShadowToast.getTextOfLatestToast());
        assertTrue(leftover.exists() && doc.exists());

        // A mounted storage whose root can't be listed has nothing to find, and the scan ends.
        FileUtils.deleteFile(activity, root.getPath());
        // The storage root becomes a plain file; File.list returns null for a non-directory, so
        // the scan has nothing to walk.
        assertTrue(root.createNewFile());
        activity = Robolectric.buildActivity(FileClearActivity.class).setup().get();
        button = (Button) activity.findViewById(R.id.button_file_clear);
        button.performClick();
        waitFor(button, "Done");
        assertEquals("No trash found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes size zero bytes, creating parent folders, and leaves the modified time as written.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper's tasks one by one until the button reads text, noting progress lines. */
    private void waitFor(Button button, String text) throws Exception {
        TextView info = (TextView) button.getRootView().findViewById(R.id.storage_info);
        // Gives up after ten seconds; the assertion at the end then fails with the text actually
        // shown.
        long end = System.currentTimeMillis() + 10000;
        while (!text.equals(button.getText().toString()) && System.currentTimeMillis() < end) {
            // An idle looper means background work hasn't posted yet, so the loop sleeps briefly
            // instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                // Running one task at a time lets each progress text be recorded before the next
                // task overwrites it.
                ShadowLooper.runMainLooperOneTask();
                progressLines.add(info.getText().toString());
            }
        }
        // Flushes any tasks left, so later assertions see the final screen.
        ShadowLooper.idleMainLooper();
        assertEquals(text, button.getText().toString());
    }

    private static String rowText(ListView list, int position, int id) {
        // Assumes the row at position is also child number position, true while the list starts at
        // its top.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void assertCheck(ListView list, int position, boolean on) {
        ImageView check = (ImageView) list.getChildAt(position).findViewById(R.id.item_checkbox);
        // Compares the resource the check image was created from, not the drawable object.
        assertEquals(on ? R.drawable.btn_check_on_holo_light_normal : R.drawable.btn_check_off_holo_light_normal,
                shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    /** The screen shows the total in KB with one decimal below 100 KB. */
    private static void assertTotal(FileClearActivity activity, long bytes) {
        // Uses the default locale's decimal sign; for example 21000 bytes is 20.5078 KB, shown as
        // "20.5".
        assertEquals(String.format("%1$.1f", bytes / 1024f),
                ((TextView) activity.findViewById(R.id.file_total_size)).getText().toString());
        assertEquals("KB of trash", ((TextView) activity.findViewById(R.id.file_total_info)).getText().toString());
    }
}
