/*
 * Robolectric test of StorageUtils. It starts the storage monitor with an activity, then registers
 * three removable volumes next to the emulated phone storage, one of them unmounted. It checks
 * which SD card and USB paths are reported, the path availability, display path and extension
 * helpers, and finally unmounts everything and checks that an unmount broadcast makes the monitor
 * clear its state.
 */
package cn.com.melvono.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void volumesPathsAndNames() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File phone = Environment.getExternalStorageDirectory();
        // card, usb and gone sit beside the phone storage folder, like real mount points.
        File card = new File(phone.getParentFile(), "card");
        File usb = new File(phone.getParentFile(), "usbotg");
        File gone = new File(phone.getParentFile(), "gone");
        // x.y is a folder with a dot in its name, used below to show that the extension comes only
        // from the file name.
        assertTrue(card.mkdirs() && usb.mkdirs() && gone.mkdirs() && new File(phone, "x.y").mkdirs());
        // Monitoring starts before any volume is added.
        StorageUtils.startMonitoring(Robolectric.buildActivity(Activity.class).create().get());
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        // An unmounted card is left out; a removable volume named USB is the USB storage.
        add(storageManager, "gone", gone, "SD card", Environment.MEDIA_UNMOUNTED);
        add(storageManager, "card", card, "SD card", Environment.MEDIA_MOUNTED);
        add(storageManager, "usb", usb, "USB drive", Environment.MEDIA_MOUNTED);
        assertEquals(card.getPath(), StorageUtils.getSdCardPath());
        assertEquals(usb.getPath(), StorageUtils.getUsbStoragePath());
        assertEquals(7, StorageUtils.getStorageState());

        assertTrue(StorageUtils.isPathAvailable(card.getPath()));
        assertFalse(StorageUtils.isPathAvailable(new File(phone, "missing").getPath()));
        // The parent of the phone storage exists but is not a storage path, so it is not
        // available.
        assertFalse(StorageUtils.isPathAvailable(phone.getParent()));
        // The card root is replaced by its description, "SD card".
        assertEquals("SD card/a/b.txt", StorageUtils.getDisplayPath(context, card.getPath() + "/a/b.txt"));
        // README has no dot, so the result is empty despite the dot in the folder x.y.
        assertEquals("", StorageUtils.getExtFromFilename(phone.getPath() + "/x.y/README"));
        // Only the last suffix is returned.
        assertEquals("gz", StorageUtils.getExtFromFilename("a.tar.gz"));

        // Everything unmounted: the monitor reads the volumes again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The volume list is cleared and storage marked removed before the broadcast, so the
        // monitor's new read finds nothing.
        shadowOf(storageManager).resetStorageVolumeList();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        ShadowLooper.idleMainLooper();
        assertEquals(0, StorageUtils.getStorageState());
        assertNull(StorageUtils.getSdCardPath());
    }

    /**
     * Every added volume is non-primary and removable; only the id, folder, description and state
     * differ.
     */
    private static void add(StorageManager storageManager, String id, File dir, String description, String state) {
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder(id, dir, description,
                Process.myUserHandle(), state).setIsPrimary(false).setIsRemovable(true).build());
    }
}
