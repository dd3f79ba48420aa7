/*
 * Tests FileListActivity as a folder browser over fake external storage. Covers browsing into
 * folders and back, opening files, sort orders and their persistence, hidden files, new folders,
 * refresh, search and picking a file for another app. setUp mounts storage and clears static state
 * that would leak between tests. The static helpers choose, names, write and
 * forgetFileProviderRoots are shared with the other test classes of this package.
 */
package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 7: browse a folder, the list options, pick a file for another app. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * The fake external storage root, reset for each test by setUp.
     */
    private File root;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // The clipboard and the FileProvider root cache are static, so they outlive a test and are
        // cleared here.
        FileOperationHelper.clearClipboard();
        forgetFileProviderRoots();
    }

    @Test
    public void browseOpenAndGoBack() throws Exception {
        // The last argument is the modified time in milliseconds.
        write(new File(root, "DCIM/a.jpg"), 10, 1000);
        write(new File(root, "notes.txt"), 10, 2000);
        write(new File(root, "data.xyz"), 10, 3000);
        // Thirty files plus one subfolder make 31 rows, enough for the list to scroll.
        for (int i = 0; i < 30; i++) {
            write(new File(root, "many/f" + i + ".txt"), 10, 1000 + i);
        }
        new File(root, "many/sub").mkdirs();

        FileListActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.file_path_list);
        choose(activity, R.id.operation_sort, R.id.menu_item_sort_name_button);
        // Under the name sort, folders come first and then files, each group by name.
        assertEquals(Arrays.asList("DCIM", "many", "data.xyz", "notes.txt"), names(list));
        assertEquals("Phone storage", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // A sub-folder opens; back comes up again, keeping the scroll place of the folder left.
        shadowOf(list).performItemClick(names(list).indexOf("many"));
        ShadowLooper.idleMainLooper();
        assertEquals(31, list.getCount());
        assertEquals("Phone storage/many", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Scrolling to row 20 must move the first visible row above 0; the check after it confirms
        // a real scroll to restore.
        list.setSelection(20);
        ShadowLooper.idleMainLooper();
        int place = list.getFirstVisiblePosition();
        assertTrue(place > 0);
        shadowOf(list).performItemClick(names(list).indexOf("sub"));
        ShadowLooper.idleMainLooper();
        // The subfolder is empty, so its list has no rows.
        assertEquals(0, list.getCount());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Going back restores the scroll place the folder had when it was left.
        assertEquals(place, list.getFirstVisiblePosition());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The second back returns to the root without closing the screen.
        assertFalse(activity.isFinishing());
        assertEquals(4, list.getCount());

        // A file opens with a view intent of its type; an unknown type asks which.
        shadowOf(list).performItemClick(names(list).indexOf("notes.txt"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().endsWith("/notes.txt"));
        shadowOf(list).performItemClick(names(list).indexOf("data.xyz"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ask).clickOnItem(3);
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());

        // Back at the root leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortHiddenNewFolderRefreshAndFilter() throws Exception {
        // Modified times rise from a to .hidden, so the newest-first date order is c, b, a.
        write(new File(root, "a.zip"), 300, 1000_000);
        write(new File(root, "b.mp3"), 100, 2000_000);
        write(new File(root, "c.txt"), 200, 3000_000);
        write(new File(root, ".hidden"), 1, 4000_000);
        new File(root, "zdir").mkdirs();
        FileListActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.file_path_list);
        SharedPreferences prefs = activity.getSharedPreferences("file_state", Context.MODE_PRIVATE);

        // The folder leads; then newest first: c at 3000000, b at 2000000, a at 1000000.
        assertEquals(Arrays.asList("zdir", "c.txt", "b.mp3", "a.zip"), names(list)); // date, the default
        choose(activity, R.id.operation_sort, R.id.menu_item_sort_name_button);
        assertEquals(Arrays.asList("zdir", "a.zip", "b.mp3", "c.txt"), names(list));
        choose(activity, R.id.operation_sort, R.id.menu_item_sort_size_button);
        // Largest first: a has 300 bytes, c 200 and b 100.
        assertEquals(Arrays.asList("zdir", "a.zip", "c.txt", "b.mp3"), names(list));
        choose(activity, R.id.operation_sort, R.id.menu_item_sort_type_button);
        // By extension, mp3 before txt before zip.
        assertEquals(Arrays.asList("zdir", "b.mp3", "c.txt", "a.zip"), names(list));
        // The chosen sort is saved under "sort_type" in the "file_state" preferences.
        assertEquals("Type", prefs.getString("sort_type", null));

        // The same menu item toggles hidden files: the first press shows them and saves
        // show_hidden, and the second hides them again.
        choose(activity, R.id.operation_more, R.id.operation_hide_sys_button);
        assertTrue(names(list).contains(".hidden"));
        assertTrue(prefs.getBoolean("show_hidden", false));
        choose(activity, R.id.operation_more, R.id.operation_hide_sys_button);
        assertFalse(names(list).contains(".hidden"));

        // New folder: a name makes it, an empty name is refused.
        newFolder(activity, "new");
        assertTrue(new File(root, "new").isDirectory());
        assertTrue(names(list).contains("new"));
        newFolder(activity, "");
        assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());
        // Still five rows (zdir, new and the three visible files); the empty name made nothing.
        assertEquals(5, list.getCount());

        write(new File(root, "d.txt"), 1, 1000);
        // d.txt was written after the list loaded, and only the refresh picks it up.
        choose(activity, R.id.operation_more, R.id.operation_refresh_button);
        assertTrue(names(list).contains("d.txt"));

        SearchView search = (SearchView) activity.findViewById(R.id.title_operation_search);
        // setQuery with false filters without submitting; only b.mp3 contains "b".
        search.setQuery("b", false);
        assertEquals(Arrays.asList("b.mp3"), names(list));
        search.setQuery("", false);
        // An empty query brings back all six rows.
        assertEquals(6, list.getCount());

        // A list opened later keeps the sort order.
        ListView later = (ListView) open(new Intent()).findViewById(R.id.file_path_list);
        // The type sort was read back from preferences: folders by name, then mp3, then the two
        // txt files by name, then zip.
        assertEquals(Arrays.asList("new", "zdir", "b.mp3", "c.txt", "d.txt", "a.zip"), names(later));
    }

    @Test
    public void pickFileReturnsItsUri() throws Exception {
        write(new File(root, "DCIM/p.jpg"), 10, 1000);
        // ACTION_GET_CONTENT puts the list in pick mode, where tapping a file returns it instead
        // of opening it.
        FileListActivity activity = open(new Intent(Intent.ACTION_GET_CONTENT));
        ListView list = (ListView) activity.findViewById(R.id.file_path_list);
        shadowOf(list).performItemClick(names(list).indexOf("DCIM"));
        shadowOf(list).performItemClick(names(list).indexOf("p.jpg"));
        assertTrue(activity.isFinishing());
        assertEquals(FileListActivity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result is a FileProvider content URI under its "external" root.
        assertEquals("content://cn.com.melvono.fileexplorer.provider/external/DCIM/p.jpg", result.getData().toString());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Picking starts no activity; it only sets the result.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Every test browses from root in the "Custom" category; idling lets the first listing finish.
     */
    private FileListActivity open(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), FileListActivity.class);
        intent.putExtra("file_category", "Custom");
        intent.putExtra("root_directory", root.getPath());
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void newFolder(FileListActivity activity, String name) {
        choose(activity, R.id.operation_more, R.id.new_folder_name_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Opens the bar's sort or more menu and picks an item of it
    static void choose(FileListActivity activity, int menu, int item) {
        activity.findViewById(menu).performClick();
        activity.findViewById(item).performClick();
        // Runs the main looper's tasks due within the next second, including delayed ones posted
        // by the menu.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Reads the adapter, not the row views, so rows that aren't laid out still count and a search
     * filter shows.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileInfo) list.getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    // FileProvider keeps the storage root it read first, but each test has its own storage.
    static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * The time is set after writing, because writing updates it.
     */
    static File write(File file, int size, long modified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }
}
