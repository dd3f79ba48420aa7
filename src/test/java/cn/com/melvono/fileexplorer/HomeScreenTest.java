/*
 * Robolectric tests of the home screen, FileExplorerMainActivity. setUp mounts the emulated
 * external storage, fills it with eight files of known byte sizes, and registers MediaProvider, so
 * the category tiles have files to count. Each test drives the activity's lifecycle and sends
 * media broadcasts through broadcast(). It then reads the file operation list back through row()
 * and find(), which render every adapter row and match it by title. click() relies on find() to
 * turn a title into the position it hands to the list.
 */
package cn.com.melvono.fileexplorer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evrabex.appmanager.AppManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * External storage root set in setUp. Both tests use it as the expected root_directory and as
     * the volume named in their broadcasts.
     */
    private File phone;

    @Before
    public void setUp() throws Exception {
        // Mounted here so each test starts with storage present;
        // noStoragePageWhileNothingIsMounted overrides this before it builds its activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = Environment.getExternalStorageDirectory();
        // The sizes add up to the tile totals checked later. For example, a.mp3 and b.MP3 give
        // music a count of 2 and 300 + 200 = 500 bytes despite the case of the extension. h.xyz
        // fits no tile.
        write(new File(phone, "Music/a.mp3"), 300);
        write(new File(phone, "Music/b.MP3"), 200);
        write(new File(phone, "Movies/c.mp4"), 1000);
        write(new File(phone, "Pictures/d.jpg"), 50);
        write(new File(phone, "e.pdf"), 70);
        write(new File(phone, "f.zip"), 400);
        write(new File(phone, "g.apk"), 600);
        write(new File(phone, "h.xyz"), 10);
        // Registers MediaProvider under the "media" authority so content queries made in the test
        // resolve to it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void homeShowsStoragesTilesAndEntries() throws Exception {
        // The app manager row shows once the launcher apps are loaded, with no other refresh.
        ActivityController<FileExplorerMainActivity> controller = Robolectric.buildActivity(FileExplorerMainActivity.class).create();
        // Only create() has run so far, so the app manager row is checked before start and resume.
        FileExplorerMainActivity a = controller.get();
        ListView list = (ListView) a.findViewById(R.id.file_operation_list);
        // Polls at most 200 times with 50 ms real sleeps, about ten seconds in all. Each idle runs
        // whatever the loading work has posted to the main thread.
        for (int i = 0; i < 200 && find(list, "App manager") < 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Strictly above zero, so the entry never takes the first row.
        assertTrue(find(list, "App manager") > 0);
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.category_page).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sd_not_available_page).getVisibility());
        // row() joins title and summary with a space, so the phone storage summary must end with
        // the total space in the app's own size format.
        assertTrue(row(list, find(list, "Phone storage")).endsWith(StorageUtils.formatSize(phone.getTotalSpace())));
        assertTrue(find(list, "File clean") > 0 && find(list, "App manager") > find(list, "File clean"));
        // Pairs of expected count and byte total from setUp, in tile order: music 2 and 300 + 200,
        // video 1000, picture 50, document (e.pdf) 70, zip 400, apk 600.
        String[][] tiles = { { "2", "500" }, { "1", "1000" }, { "1", "50" }, { "1", "70" }, { "1", "400" }, { "1", "600" } };
        // countIds and sizeIds line up index by index with tiles.
        int[] countIds = { R.id.category_music_count, R.id.category_video_count, R.id.category_picture_count,
                R.id.category_document_count, R.id.category_zip_count, R.id.category_apk_count };
        int[] sizeIds = { R.id.category_music_size, R.id.category_video_size, R.id.category_picture_size,
                R.id.category_document_size, R.id.category_zip_size, R.id.category_apk_size };
        for (int i = 0; i < tiles.length; i++) {
            // Counts show in parentheses, for example "(2)".
            assertEquals("(" + tiles[i][0] + ")", text(a, countIds[i]));
            assertEquals(StorageUtils.formatSize(Long.parseLong(tiles[i][1])), text(a, sizeIds[i]));
        }

        // An SD card is mounted with one more song: its row shows and the music tile counts it.
        File sd = new File(phone.getParentFile(), "sdcard");
        write(new File(sd, "s.mp3"), 100);
        // Registers a removable, non-primary, mounted volume; its "SD card" description is the
        // title find() looks for.
        shadowOf(a.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        broadcast(a, Intent.ACTION_MEDIA_MOUNTED, sd);
        // The SD card entry must come directly after the phone storage entry.
        assertEquals(find(list, "Phone storage") + 1, find(list, "SD card"));
        // The two phone songs plus s.mp3 make three.
        assertEquals("(3)", text(a, R.id.category_music_count));

        // Each entry and tile opens its screen.
        click(list, "Phone storage");
        // A storage entry passes its root path in the root_directory extra.
        assertEquals(phone.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("root_directory"));
        click(list, "SD card");
        assertEquals(sd.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("root_directory"));
        click(list, "File clean");
        assertEquals(FileClearActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(list, "App manager");
        assertEquals(AppManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A tile click opens FileListActivity with the category name in file_category.
        a.findViewById(R.id.category_picture).performClick();
        Intent tile = shadowOf(a).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), tile.getComponent().getClassName());
        assertEquals("Picture", tile.getStringExtra("file_category"));
    }

    @Test
    public void noStoragePageWhileNothingIsMounted() throws Exception {
        // Set before the activity is built so the first refresh already sees no storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FileExplorerMainActivity a = Robolectric.buildActivity(FileExplorerMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sd_not_available_page).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.category_page).getVisibility());
        // -1 means no enabled row starts with that title.
        assertEquals(-1, find((ListView) a.findViewById(R.id.file_operation_list), "Phone storage"));

        // A second refresh while nothing is mounted, then the storage comes back: the home page returns.
        broadcast(a, Intent.ACTION_MEDIA_UNMOUNTED, phone);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(a, Intent.ACTION_MEDIA_MOUNTED, phone);
        assertEquals(View.VISIBLE, a.findViewById(R.id.category_page).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sd_not_available_page).getVisibility());
    }

    /** Sends a media broadcast and waits for the home screen's delayed refresh. */
    private static void broadcast(FileExplorerMainActivity a, String action, File volume) throws Exception {
        a.sendBroadcast(new Intent(action, Uri.fromFile(volume)));
        shadowOf(getMainLooper()).idle();
        // The first idle delivers the broadcast. The real sleep and the second idle give refresh
        // work that finishes later the chance to post its result.
        Thread.sleep(1300);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Creates any missing parent folders and writes size zero bytes, so the file's length equals
     * size.
     */
    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
    }

    private static String text(FileExplorerMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row as shown: the title of a header, or the title and summary of an entry. */
    private static String row(ListView list, int position) {
        // A new view is built each time (null convertView), so no recycled row leaks state.
        View v = list.getAdapter().getView(position, null, list);
        View entry = v.findViewById(R.id.storage_item_entry);
        // Header rows hide their entry part and carry only the header text.
        if (entry.getVisibility() != View.VISIBLE) {
            return ((TextView) v.findViewById(R.id.storage_item_header)).getText().toString();
        }
        return ((TextView) v.findViewById(R.id.storage_item_title)).getText() + " "
                + ((TextView) v.findViewById(R.id.storage_item_summary)).getText();
    }

    /** The position of the entry with that title among the rows the list knows of, or -1. */
    private static int find(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            // Disabled rows such as headers are skipped. The prefix match works because entry rows
            // begin with the title, and the first match wins.
            if (adapter.isEnabled(i) && row(list, i).startsWith(title)) {
                return i;
            }
        }
        return -1;
    }

    private static void click(ListView list, String title) {
        int position = find(list, title);
        // The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
