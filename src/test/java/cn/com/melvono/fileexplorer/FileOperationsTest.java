/*
 * Plays one scenario through FileListActivity's operation bar. A long press starts selection, and
 * taps check and uncheck. Copy and move are pasted into another folder, delete is confirmed, then
 * share and details run. The helpers find rows by name through names(), so the row order doesn't
 * matter. mode() infers the bar's mode from which buttons are visible. The static waitFor polls a
 * condition and is also used by CategoryListTest.
 */
package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static cn.com.melvono.fileexplorer.FileListTest.choose;
import static cn.com.melvono.fileexplorer.FileListTest.names;
import static cn.com.melvono.fileexplorer.FileListTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: select, copy and move then paste, delete, share, details. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    /**
     * Set at the start of the test and read by the tap, longPress, item and mode helpers.
     */
    private File root;
    private FileListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        FileOperationHelper.clearClipboard();
        FileListTest.forgetFileProviderRoots();
    }

    @Test
    public void selectCopyMoveDeleteShareDetails() throws Exception {
        // Sizes 10, 20 and 30 show later which file's content ended up where.
        write(new File(root, "src/a.txt"), 10, 1000);
        write(new File(root, "src/b.txt"), 20, 2000);
        write(new File(root, "dst/a.txt"), 30, 3000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class);
        intent.putExtra("file_category", "Custom");
        intent.putExtra("root_directory", root.getPath());
        activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        list = (ListView) activity.findViewById(R.id.file_path_list);
        choose(activity, R.id.operation_sort, R.id.menu_item_sort_name_button);

        // A long press selects; taps then check and uncheck.
        tap("src");
        // A long press enters Select mode with a.txt already checked.
        longPress("a.txt");
        assertEquals(FileViewInteractionHub.Mode.Select, mode());
        tap("b.txt");
        // The second tap unchecks b.txt again.
        tap("b.txt");
        assertTrue(item("a.txt").selected);
        assertFalse(item("b.txt").selected);

        // Copy, then paste in another folder: the clash gets a new name.
        activity.findViewById(R.id.button_operation_copy).performClick();
        assertEquals(FileViewInteractionHub.Mode.Paste, mode());
        // Back climbs to the root while the copied file stays on the clipboard for the paste.
        activity.onBackPressed();
        tap("dst");
        activity.findViewById(R.id.button_operation_paste).performClick();
        // Paste finishes asynchronously, so the test polls until the new name shows.
        waitFor(() -> names(list).contains("a (1).txt"));
        assertEquals(FileViewInteractionHub.Mode.View, mode());
        // The copy has a.txt's 10 bytes, and the clashing dst/a.txt keeps its 30.
        assertEquals(10, new File(root, "dst/a (1).txt").length());
        assertEquals(30, new File(root, "dst/a.txt").length());

        // Move it back.
        longPress("a (1).txt");
        activity.findViewById(R.id.button_operation_move).performClick();
        activity.onBackPressed();
        tap("src");
        activity.findViewById(R.id.button_operation_paste).performClick();
        // src has no "a (1).txt", so the moved file keeps its name.
        waitFor(() -> names(list).contains("a (1).txt"));
        assertFalse(new File(root, "dst/a (1).txt").exists());

        // Delete asks first.
        longPress("b.txt");
        activity.findViewById(R.id.button_operation_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deletion happens only after the positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names(list).contains("b.txt"));
        assertFalse(new File(root, "src/b.txt").exists());

        // Share sends the files' content URIs, readable by the app chosen.
        longPress("a.txt");
        // A tap in Select mode adds "a (1).txt" to the selection with a.txt.
        tap("a (1).txt");
        activity.findViewById(R.id.button_operation_share).performClick();
        // Share starts a chooser; the actual send intent is inside its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        String provider = "content://cn.com.melvono.fileexplorer.provider/external/src/";
        // The space is encoded as %20. "a (1).txt" comes first, and under the name sort a space
        // (0x20) sorts before '.' (0x2E).
        assertEquals(Arrays.asList(Uri.parse(provider + "a%20(1).txt"), Uri.parse(provider + "a.txt")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Details of one file.
        longPress("a.txt");
        activity.findViewById(R.id.button_operation_details).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // The details dialog prefixes each value with ": ".
        assertEquals(": a.txt", text(details, R.id.information_name));
        assertEquals(": 10 bytes", text(details, R.id.information_size));
        assertTrue(text(details, R.id.information_location).endsWith("/src/a.txt"));
        // Showing details returns the bar to View mode.
        assertEquals(FileViewInteractionHub.Mode.View, mode());
    }

    // The mode as the operation bar shows it
    private FileViewInteractionHub.Mode mode() {
        // Paste visible means Paste mode, else copy visible means Select mode, else View.
        return activity.findViewById(R.id.button_operation_paste).getVisibility() == View.VISIBLE
                ? FileViewInteractionHub.Mode.Paste
                : activity.findViewById(R.id.button_operation_copy).getVisibility() == View.VISIBLE
                ? FileViewInteractionHub.Mode.Select : FileViewInteractionHub.Mode.View;
    }

    private FileInfo item(String name) {
        return (FileInfo) list.getAdapter().getItem(names(list).indexOf(name));
    }

    private void tap(String name) {
        // Idling lets a folder load or dialog caused by the click finish before the next step.
        shadowOf(list).performItemClick(names(list).indexOf(name));
        ShadowLooper.idleMainLooper();
    }

    private void longPress(String name) {
        int pos = names(list).indexOf(name);
        // Calls the long-click listener directly, with no row view and the position as id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times, 10 ms apart, idling the main looper each round (about two seconds),
     * then asserts the condition one last time.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }
}
