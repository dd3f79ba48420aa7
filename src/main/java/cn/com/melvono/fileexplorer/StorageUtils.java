/*
 * Finds the storages the lists can read and describes them. Phone storage comes straight from
 * Environment. The SD card and USB roots come from StorageManager and are kept in static fields:
 * ensureVolumes reads them on first use, and startMonitoring reads them again on media broadcasts.
 * getStorageState packs the three into bits, which the count and availability checks use. Path
 * checks and display paths test each path against a root with isUnder.
 */
package cn.com.melvono.fileexplorer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * The storages present: the phone storage is the primary external storage, the SD card a
 * removable volume and the USB storage a removable volume whose path or description says USB.
 */
public class StorageUtils {

    public static class StorageInfo {
        public String title;
        public String summary;
    }

    /**
     * The context the cached SD and USB paths were read with; it stays null until the first read,
     * so the first getter call runs readVolumes.
     */
    private static Context volumesContext;
    private static String sdCardPath;
    private static String usbStoragePath;
    /**
     * Every activity returns the same application context, so this guard registers the receiver
     * only once.
     */
    private static Context monitoredContext;

    private static Context getContext() {
        return FileClearApplication.getInstance();
    }

    public static String getTag() {
        return "FileExplorer";
    }

    public static void inflateTitleBar(Activity activity, FrameLayout container, int layoutId) {
        container.removeAllViews();
        activity.getLayoutInflater().inflate(layoutId, container, true);
    }

    /**
     * Re-reads the removable volumes whenever a volume is mounted or unmounted.
     */
    public static void startMonitoring(Activity activity) {
        Context context = activity.getApplicationContext();
        if (monitoredContext == context) {
            return;
        }
        monitoredContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, and a filter with no data scheme would match
        // none of them.
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readVolumes();
            }
        }, filter);
    }

    private static void readVolumes() {
        Context context = getContext();
        volumesContext = context;
        // Cleared first, so a volume removed since the last read leaves null instead of an old
        // path.
        sdCardPath = null;
        usbStoragePath = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            // Only removable, mounted volumes that have a directory are taken; the primary volume
            // is phone storage.
            if (volume.isPrimary() || !volume.isRemovable() || dir == null
                    || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                continue;
            }
            String description = volume.getDescription(context);
            // Either mark makes a volume USB, case ignored; a directory such as "/storage/usbotg"
            // counts.
            boolean usb = dir.getPath().toLowerCase(Locale.ROOT).contains("usb")
                    || (description != null && description.toLowerCase(Locale.ROOT).contains("usb"));
            // Only the first volume of each kind is kept; a second SD card or USB volume is passed
            // over.
            if (usb && usbStoragePath == null) {
                usbStoragePath = dir.getPath();
            } else if (!usb && sdCardPath == null) {
                sdCardPath = dir.getPath();
            }
        }
    }

    private static void ensureVolumes() {
        // Reads again whenever the cached context differs from the application instance, null
        // included.
        if (volumesContext != getContext()) {
            readVolumes();
        }
    }

    public static boolean hasPhoneStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasSdCard() {
        return getSdCardPath() != null;
    }

    public static boolean hasUsbStorage() {
        return getUsbStoragePath() != null;
    }

    public static String getPhoneStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getSdCardPath() {
        ensureVolumes();
        return sdCardPath;
    }

    public static String getUsbStoragePath() {
        ensureVolumes();
        return usbStoragePath;
    }

    /**
     * A bit for each storage present: 1 phone, 2 SD card, 4 USB. 0 means none is mounted.
     */
    public static int getStorageState() {
        // With phone and USB storage present but no SD card, this gives 1 | 4 = 5, and
        // getMountedStorageCount gives bitCount(5) = 2.
        return (hasPhoneStorage() ? 1 : 0) | (hasSdCard() ? 2 : 0) | (hasUsbStorage() ? 4 : 0);
    }

    public static int getMountedStorageCount() {
        return Integer.bitCount(getStorageState());
    }

    public static StorageInfo getPhoneStorageInfo() {
        return getStorageInfo(R.string.phone_storage_space, getPhoneStoragePath());
    }

    public static StorageInfo getSdCardInfo() {
        return getStorageInfo(R.string.sd_storage_space, getSdCardPath());
    }

    public static StorageInfo getUsbStorageInfo() {
        return getStorageInfo(R.string.usb_storage_space, getUsbStoragePath());
    }

    private static StorageInfo getStorageInfo(int titleRes, String path) {
        // No storage at that root means no info, so getSdCardInfo is null without a card.
        if (path == null) {
            return null;
        }
        File root = new File(path);
        StorageInfo info = new StorageInfo();
        info.title = getContext().getString(titleRes);
        info.summary = getContext().getString(R.string.storage_summary,
                formatSize(root.getUsableSpace()), formatSize(root.getTotalSpace()));
        return info;
    }

    /**
     * Whether a storage that the lists read is mounted.
     */
    public static boolean isSdCardAvailable() {
        // Any set bit counts, so phone storage alone makes this true.
        return getStorageState() != 0;
    }

    /**
     * Whether the path exists on a mounted storage.
     */
    public static boolean isPathAvailable(String path) {
        // A missing path fails before any storage root is checked.
        if (path == null || !new File(path).exists()) {
            return false;
        }
        return (hasPhoneStorage() && isUnder(path, getPhoneStoragePath()))
                || (hasSdCard() && isUnder(path, getSdCardPath()))
                || (hasUsbStorage() && isUnder(path, getUsbStoragePath()));
    }

    private static boolean isUnder(String path, String root) {
        // The added "/" keeps a sibling that shares the prefix out: "/storage/sdcard10" is not
        // under "/storage/sdcard1".
        return path.equals(root) || path.startsWith(root + "/");
    }

    /**
     * A plain file or folder, not a device node or a broken link.
     */
    public static boolean isNormalFile(String path) {
        File file = new File(path);
        return file.isFile() || file.isDirectory();
    }

    /**
     * Hidden files, whose names start with a dot, are shown only while HiddenFileSettings says so.
     */
    public static boolean shouldShowFile(String path) {
        // Only the last name is checked, so "/sdcard/.cache/a.txt" has the name "a.txt" and is
        // still shown.
        return HiddenFileSettings.getInstance().isShowHidden() || !new File(path).getName().startsWith(".");
    }

    public static String formatSize(long size) {
        return Formatter.formatFileSize(getContext(), size);
    }

    /**
     * The text after the last dot of the file name, or "" when the name has none.
     */
    public static String getExtFromFilename(String filename) {
        // With no slash, lastIndexOf gives -1 and the whole string is kept; a dot in a folder name
        // is ignored, so "/sdcard/a.b/readme" gives "".
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The path with its storage root replaced by the storage's name.
     */
    public static String getDisplayPath(Context context, String path) {
        // Roots are tried in the order phone, SD, USB, missing ones are skipped, and the first
        // match wins. For example, "/storage/emulated/0/DCIM" under that phone root becomes the
        // phone storage title followed by "/DCIM".
        String[] roots = { getPhoneStoragePath(), getSdCardPath(), getUsbStoragePath() };
        int[] titles = { R.string.phone_storage_space, R.string.sd_storage_space, R.string.usb_storage_space };
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] != null && isUnder(path, roots[i])) {
                return context.getString(titles[i]) + path.substring(roots[i].length());
            }
        }
        return path;
    }

    public static String formatDateString(Context context, long time) {
        Date date = new Date(time);
        // Date and time each follow the device's own format settings and are joined by a space.
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }
}
