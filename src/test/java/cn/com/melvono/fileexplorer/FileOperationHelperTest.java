/*
 * Calls FileOperationHelper directly on a tree under "work" to check the paste rules. copy and
 * move put FileInfo entries on a static clipboard. paste runs asynchronously and calls a Runnable
 * when done, so paste here waits for that callback while idling the main looper. Between rounds
 * the test compares sorted directory listings.
 */
package cn.com.melvono.fileexplorer;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paste rules: a clash gets a new name, a folder never goes into itself, a move in place does nothing. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationHelperTest {

    @Test
    public void pasteRules() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        // The tree is work/a.txt, work/sub/b and the empty folder work/sub/inner.
        assertTrue(new File(dir, "sub/inner").mkdirs());
        assertTrue(new File(dir, "a.txt").createNewFile());
        assertTrue(new File(dir, "sub/b").createNewFile());

        // Copied twice into its own folder: "a (1).txt", "a (2).txt"; the folder tree as "sub (1)".
        FileOperationHelper.copy(infos(new File(dir, "a.txt"), new File(dir, "sub")));
        // The first paste into the same folder gives "a (1).txt" and a full copy of sub as "sub
        // (1)".
        paste(dir);
        FileOperationHelper.copy(infos(new File(dir, "a.txt")));
        // "a (1).txt" is taken now, so the next free name is "a (2).txt".
        paste(dir);
        // A finished paste empties the clipboard.
        assertNull(FileOperationHelper.getClipboard());
        assertList(dir, "a (1).txt", "a (2).txt", "a.txt", "sub", "sub (1)");
        assertList(new File(dir, "sub (1)"), "b", "inner");

        // Into itself or its own subfolder: nothing; moved into the folder it is in: nothing.
        FileOperationHelper.copy(infos(new File(dir, "sub")));
        // Pasting a folder into itself adds nothing, and the callback still fires.
        paste(new File(dir, "sub"));
        FileOperationHelper.move(infos(new File(dir, "sub")));
        // Moving sub into its own subfolder inner leaves both where they are.
        paste(new File(dir, "sub/inner"));
        FileOperationHelper.move(infos(new File(dir, "a.txt")));
        // Moving a.txt into the folder that already holds it does nothing, so no "a (3).txt"
        // appears.
        paste(dir);
        assertList(new File(dir, "sub"), "b", "inner");
        // No names means inner must be empty.
        assertList(new File(dir, "sub/inner"));
        assertList(dir, "a (1).txt", "a (2).txt", "a.txt", "sub", "sub (1)");
    }

    private static ArrayList<FileInfo> infos(File... files) {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        for (File f : files) {
            list.add(FileInfo.fromFile(f));
        }
        return list;
    }

    private static void paste(File dest) throws Exception {
        // An array so the anonymous Runnable can set the flag from inside.
        final boolean[] done = { false };
        FileOperationHelper.paste(dest.getPath(), new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        });
        long end = System.currentTimeMillis() + 5000;
        // Up to five seconds; idling the main looper runs the completion callback once it has been
        // posted.
        while (!done[0] && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    private static void assertList(File dir, String... names) {
        String[] found = dir.list();
        // File.list gives no set order, so the listing is sorted before comparing.
        Arrays.sort(found);
        assertArrayEquals(names, found);
    }
}
