/*
 * Checks the category screens of FileListActivity against a media provider registered over fake
 * external storage. The test writes one file of each kind, then opens each category in turn
 * through the "file_category" intent extra. It expects each category to list just its own file.
 * The Music list is then sorted, narrowed by search and opened with a view intent. Its song is
 * copied and pasted into a folder list opened later, which shows that the copy survives from one
 * activity to the next.
 */
package cn.com.melvono.fileexplorer;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static cn.com.melvono.fileexplorer.FileListTest.choose;
import static cn.com.melvono.fileexplorer.FileListTest.names;
import static cn.com.melvono.fileexplorer.FileListTest.write;
import static cn.com.melvono.fileexplorer.FileOperationsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: each category lists the media store's files of its kind, sorted, narrowed, opened, copied. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

    @Test
    public void categoryListsSortFilterOpenAndCopy() throws Exception {
        // Storage must read as mounted, and the media provider must be registered under the
        // "media" authority, for the category queries to return rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The clipboard and the FileProvider root cache are static, so they are cleared before the
        // test starts.
        FileOperationHelper.clearClipboard();
        FileListTest.forgetFileProviderRoots();
        File root = Environment.getExternalStorageDirectory();
        // Sizes 300 and 100 give the size sort a clear order; the last argument sets the modified
        // time.
        write(new File(root, "Music/big.mp3"), 300, 1000_000);
        write(new File(root, "Music/a.mp3"), 100, 2000_000);
        write(new File(root, "Movies/v.mp4"), 10, 1000_000);
        write(new File(root, "DCIM/p.jpg"), 10, 1000_000);
        write(new File(root, "docs/d.pdf"), 10, 1000_000);
        write(new File(root, "z.zip"), 10, 1000_000);
        write(new File(root, "app.apk"), 10, 1000_000);
        // An empty folder that receives the paste at the end.
        new File(root, "dst").mkdirs();

        // Each pair holds a category name and the only file expected in it.
        String[][] expected = {{"Video", "v.mp4"}, {"Picture", "p.jpg"}, {"Doc", "d.pdf"}, {"Zip", "z.zip"}, {"Apk", "app.apk"}};
        for (String[] category : expected) {
            // The single expected name is wrapped in a list so that any extra row makes the
            // comparison fail.
            assertEquals(Arrays.asList(category[1]), names(list(open(category[0], null))));
            // The category is also derived from the file name alone, and it must match the list
            // the file appeared in.
            assertEquals(category[0], FileCategoryHelper.getCategoryForPath(category[1]).name());
        }

        FileListActivity music = open("Music", null);
        ListView list = list(music);
        assertEquals("Music", ((TextView) music.findViewById(R.id.title)).getText().toString());
        // Compared as sets, because no sort has been chosen yet.
        assertEquals(new HashSet<>(Arrays.asList("a.mp3", "big.mp3")), new HashSet<>(names(list)));
        choose(music, R.id.operation_sort, R.id.menu_item_sort_name_button);
        assertEquals(Arrays.asList("a.mp3", "big.mp3"), names(list));
        choose(music, R.id.operation_sort, R.id.menu_item_sort_size_button);
        // The size sort puts the largest first: 300 bytes before 100.
        assertEquals(Arrays.asList("big.mp3", "a.mp3"), names(list));
        ((SearchView) music.findViewById(R.id.title_operation_search)).setQuery("bi", false);
        assertEquals(Arrays.asList("big.mp3"), names(list));

        // After the filter, row 0 is big.mp3; clicking it starts a view intent typed from its
        // extension.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(music).getNextStartedActivity();
        assertEquals("audio/mpeg", view.getType());
        assertTrue(view.getData().toString().endsWith("/Music/big.mp3"));

        // A copy from the category list is pasted in the next folder list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long press of row 0 selected big.mp3, so this copies it.
        music.findViewById(R.id.button_operation_copy).performClick();
        // A folder list uses the "Custom" category with a root directory, here dst.
        FileListActivity folder = open("Custom", new File(root, "dst").getPath());
        folder.findViewById(R.id.button_operation_paste).performClick();
        // Paste finishes asynchronously, so the test polls until the name appears.
        waitFor(() -> names(list(folder)).contains("big.mp3"));
        // 300 bytes shows that big.mp3's content arrived, not a.mp3's.
        assertEquals(300, new File(root, "dst/big.mp3").length());
    }

    /**
     * Category screens pass a null root directory. Idling the main looper lets posted loading work
     * finish before the list is read.
     */
    private static FileListActivity open(String category, String rootDirectory) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class);
        intent.putExtra("file_category", category);
        intent.putExtra("root_directory", rootDirectory);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView list(FileListActivity activity) {
        return (ListView) activity.findViewById(R.id.file_path_list);
    }
}
