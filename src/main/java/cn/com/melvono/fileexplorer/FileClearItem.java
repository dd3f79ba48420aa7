/*
 * Models the kinds of trash the cleaner handles as subclasses sharing one scan, clean, select and
 * cancel contract: leftover folders of uninstalled apps, cache folders, empty directories and APK
 * files. A scan measures candidates, posts a what-1 message per item through the given handler and
 * remembers each path in TrashSettings, adding the item's total there too. A later clean reads
 * those remembered paths back and deletes each one. It posts a what-3 message per path, plus one
 * for any leftover size, and then forgets the list. Selection is loaded from and saved to
 * TrashSettings, and cancel() sets a flag that the loops check between steps.
 */
package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.org.fileexplorer.DebugLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileClearItem {
    public interface SelectListener {
        void onSelectChanged(boolean selected);
    }

    private static final String FILE_CLEAR_INFO = "FileClearInfo";

    /**
     * Loaded from TrashSettings by each constructor; scan and clean do nothing while it is false.
     */
    public boolean selected;

    public boolean scanned = false;
    /**
     * Checked inside the scan and clean loops; nothing shown resets it, so once set, this object's
     * later scans and cleans stop at their first check.
     */
    public boolean cancelled = false;

    public int titleResId = R.string.file_clear_item_unload;

    /**
     * Bytes found by the last scan; clean subtracts each deleted path's size from it and reports
     * whatever remains.
     */
    public long totalSize = 0;

    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The size goes in the message's data as a long, so sizes above Integer.MAX_VALUE keep their
     * value. A null handler skips the message.
     */
    public void postTrashMessage(Handler handle, int message, String path, long size) {
        if (null != handle) {
            Message msg = handle.obtainMessage(message);
            msg.getData().putLong("size", size);
            msg.obj = path;
            handle.sendMessage(msg);
        }
    }

    public abstract void scan(Handler handle);

    public abstract void clean(Handler handle);

    public abstract void toggleSelection(SelectListener listener);

    public abstract ArrayList<String> getPaths();

    public abstract void cancel();

    /**
     * Finds folders on the storage roots that belong to apps which are no longer installed.
     */
    public static class UnloadTrashItem extends FileClearItem {
        /**
         * Pairs of entries: a folder relative to a storage root, then the package that owns it.
         * The length must stay even, because the scan reads index i and i + 1.
         */
        private static final String[] TRASH_PATH_PACKAGES = {
                "/91 WireLess",     "com.nd.assistance",
                "/com.91.channel.repository", "com.nd.assistance",
                "/nd",              "com.nd.assistance",
                "/xvideo",          "com.xvideostudio.videoeditordoov",
                "/baidu",           "com.baidu.searchbox",
                "/taobao",          "com.taobao.taobao",
                "/sina/weibo",      "com.sina.weibo",
                "/QQBrowser",       "com.android.browser",
                "/iReader",         "com.chaozh.iReader",
                "/cleanmaster_cn",  "com.cleanmaster.mguard_cn",
                "/qqsecure",        "com.tencent.qqpimsecure",
                "/QQSecureDownload","com.tencent.qqpimsecure",
                "/Tencent/QQSecure","com.tencent.qqpimsecure",
                "/autonavi",        "com.autonavi.minimap",
                "/1Videoshow",      "com.xvideostudio.videoeditordoov",
        };

        public UnloadTrashItem(Context context) {
            this.context = context;

            selected = TrashSettings.getInstance(this.context).isUnloadSelected();
            titleResId = R.string.file_clear_item_unload;
        }

        @Override
        public void scan(Handler handle) {
            // Reset first so a rescan does not add to the previous total; when the item is
            // unselected the total stays 0.
            totalSize = 0;

            if (selected) {
                totalSize += scanUnloadTrash(handle);

                TrashSettings.getInstance(context).addTrashSize(totalSize);
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "Scan unload trash file finish, total size = " + totalSize);
            }
        }

        /**
         * Linear search over the fetched list; an empty or null name never matches, so such a
         * folder is treated as leftover.
         */
        private boolean isPackageInstalled(List<PackageInfo> packlist, String packageName) {
            if (!TextUtils.isEmpty(packageName)) {
                for (PackageInfo pak : packlist) {
                    if (packageName.equals(pak.applicationInfo.packageName)) {
                        return true;
                    }
                }
            }
            return false;
        }
        private long scanUnloadTrash(Handler handle) {
            long size = 0;
            PackageManager pm = context.getPackageManager();
            // Fetched once per scan rather than once per path.
            List<PackageInfo> packlist = pm.getInstalledPackages(0);

            String relativePath;
            String packageName;

            // Steps by two over the pairs; for example, i = 0 reads the first folder, and its
            // package sits at index 1.
            for (int i = 0; i < TRASH_PATH_PACKAGES.length; i += 2) {
                relativePath = TRASH_PATH_PACKAGES[i];
                packageName = TRASH_PATH_PACKAGES[i + 1];

                if (cancelled) {
                    break;
                }
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanFileTrash temp = " + relativePath);
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanFileTrash packageName = "+ packageName);

                // A folder whose app is still installed is not trash, so it is skipped on both
                // storages.
                if(isPackageInstalled(packlist,packageName)){
                    DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanFileTrash continue");
                    continue;
                }

                long tmpSize;
                String path;

                // Phone storage and SD card are both checked for the same relative folder; each
                // copy that measures non-zero is counted and reported on its own.
                if (StorageUtils.hasPhoneStorage()) {
                    path = StorageUtils.getPhoneStoragePath() + relativePath;
                    tmpSize = FileUtils.getPathSize(path);
                    DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanFileTrash file = " + path + ", size = " + tmpSize);
                    // Folders measuring zero are neither counted nor remembered for cleaning.
                    if (0 != tmpSize) {
                        size += tmpSize;
                        reportTrashFile(handle, path, tmpSize);
                    }
                }

                if (StorageUtils.hasSdCard()) {
                    path = StorageUtils.getSdCardPath() + relativePath;
                    tmpSize = FileUtils.getPathSize(path);
                    if (0 != tmpSize) {
                        size += tmpSize;
                        reportTrashFile(handle, path, tmpSize);
                    }
                }
            }

            return size;
        }

        private void reportTrashFile(Handler handle, String path, long size) {
            postTrashMessage(handle, 1, path, size);
            // Remember the path for the clean step
            TrashSettings.getInstance(context).addUnloadPath(path);
        }

        /**
         * Deletes the paths remembered by the scan and uses totalSize from this object's scan to
         * work out the remainder it reports.
         */
        @Override
        public void clean(Handler handle) {
            if (selected) {
                ArrayList<String> paths = TrashSettings.getInstance(context).getUnloadPaths();
                long size;

                // Runs to the end or to the first cancel. The remembered list is cleared
                // afterwards in both cases, so paths skipped by a cancel are not kept for a later
                // clean.
                for (String path : paths) {
                    if (cancelled) {
                        break;
                    }
                    // Measured again at delete time, so a folder that changed since the scan
                    // reports its present size.
                    size = deleteAndMeasure(path);
                    totalSize -= size;
                    // Clamped because the sizes measured now can add up to more than the scan
                    // total.
                    if (totalSize < 0) {
                        totalSize = 0;
                    }
                    postTrashMessage(handle, 3, path, size);
                }
                // Bytes not matched by deletions are reported once with an empty path. For
                // example, a scan of 100 and deletions of 60 and 30 post 10. This is skipped after
                // a cancel.
                if (0 != totalSize && !cancelled) {
                    postTrashMessage(handle, 3, "", totalSize);
                    totalSize = 0;
                }

                // Forget the remembered paths
                TrashSettings.getInstance(context).clearUnloadPaths();
            }
        }

        @Override
        public void toggleSelection(SelectListener listener) {
            // Flips and saves the choice, then tells the listener if there is one.
            selected = !selected;
            TrashSettings.getInstance(context).setUnloadSelected(selected);

            if (null != listener) {
                listener.onSelectChanged(selected);
            }
        }

        /**
         * The size is read before deleting, because afterwards the path is gone.
         */
        public long deleteAndMeasure(String path) {
            long size = FileUtils.getPathSize(path);
            FileUtils.deleteFile(context, path);

            return size;
        }

        @Override
        public ArrayList<String> getPaths() {
            return TrashSettings.getInstance(context).getUnloadPaths();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Finds fixed cache folders, plus entries at each storage root that the package filter ties to
     * user-installed apps.
     */
    public static class CacheTrashItem extends FileClearItem {
        /**
         * Folders relative to each storage root, checked on phone storage and SD card alike.
         */
        private static final String[] CACHE_PATHS = {
                "/Downloads/cache",
                "/Downloads/offine",
                "/baidu/searchbox",
                "/baidu/tempdata",
                "/autonavi",
                "/UCDownloads/cache",
                "/1Videoshow",
                "/xvideo/imgcache",
        };

        public CacheTrashItem(Context context) {
            this.context = context;

            selected = TrashSettings.getInstance(this.context).isCacheSelected();
            titleResId = R.string.file_clear_item_cache;
        }

        @Override
        public void scan(Handler handle) {
            totalSize = 0;

            // Runs before the selected check, so the shared scan data is reset even when this item
            // is off.
            TrashSettings.getInstance(context).resetScanData();

            if (selected) {
                // Fixed folders are scanned first, then app caches; both sums go into one total.
                totalSize += scanFixedPaths(handle);

                totalSize += scanAppCaches(handle);

                TrashSettings.getInstance(context).addTrashSize(totalSize);
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "Scan cache trash file finish, total size = " + totalSize);
            }
        }

        /**
         * For each user-installed package, lists the top-level entries of each storage root that
         * the helper's package filter accepts, and reports those that measure non-zero.
         */
        private long scanAppCaches(Handler handle) {
            long size = 0;
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packlist = pm.getInstalledPackages(0);
            FileCategoryHelper fileCategoryHelper = new FileCategoryHelper(context);

            File fileSD = null;
            File filePhone = null;
            if (StorageUtils.hasPhoneStorage()) {
                filePhone = new File(StorageUtils.getPhoneStoragePath());
            }

            if (StorageUtils.hasSdCard()) {
                fileSD = new File(StorageUtils.getSdCardPath());
            }

            long tmpSize;
            String path;
            // Cancellation is checked once per package, so a package's listings finish before the
            // flag is seen.
            for (int i = 0; i < packlist.size(); i++) {
                PackageInfo pak = packlist.get(i);

                if (cancelled) {
                    break;
                }

                // Packages with the FLAG_SYSTEM bit set are skipped.
                if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // it's a user installed App
                    fileCategoryHelper.setPackageFilter(pak.applicationInfo.packageName);

                    if (null != filePhone) {
                        // listFiles returns null when the root is unreadable; nothing is then
                        // found there.
                        File[] phoneFiles = filePhone.listFiles(fileCategoryHelper.getPackageFilter());
                        for (File file : null != phoneFiles ? phoneFiles : new File[0]) {
                            tmpSize = FileUtils.getPathSize(file.getPath());
                            path = file.getPath();
                            if (0 != tmpSize) {
                                size += tmpSize;
                                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanAppCacheSDTrashFile file = " + path + ", size = " + tmpSize);
                                reportTrashFile(handle, path, tmpSize);
                            }
                        }
                    }

                    if (null != fileSD) {
                        File[] sdFiles = fileSD.listFiles(fileCategoryHelper.getPackageFilter());
                        // Same filter as for the phone root, so matching entries on both storages
                        // are reported as two separate paths.
                        for (File file : null != sdFiles ? sdFiles : new File[0]) {
                            tmpSize = FileUtils.getPathSize(file.getPath());
                            path = file.getPath();
                            if (0 != tmpSize) {
                                size += tmpSize;
                                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanAppCacheSDTrashFile file = " + path + ", size = " + tmpSize);
                                reportTrashFile(handle, path, tmpSize);
                            }
                        }
                    }
                }
            }
            return size;
        }


        private long scanFixedPaths(Handler handle) {
            long size = 0;
            String relativePath;

            for (int i = 0; i < CACHE_PATHS.length; i++) {
                relativePath = CACHE_PATHS[i];

                if (cancelled) {
                    break;
                }

                long tmpSize;
                String path;

                if (StorageUtils.hasPhoneStorage()) {
                    path = StorageUtils.getPhoneStoragePath() + relativePath;
                    tmpSize = FileUtils.getPathSize(path);
                    if (0 != tmpSize) {
                        size += tmpSize;
                        DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanFileTrash file = " + path + ", size = " + tmpSize);
                        reportTrashFile(handle, path, tmpSize);
                    }
                }

                // Unlike the unload scan, cancellation is also checked between the phone and SD
                // lookups of the same folder.
                if (cancelled) {
                    break;
                }

                if (StorageUtils.hasSdCard()) {
                    path = StorageUtils.getSdCardPath() + relativePath;
                    tmpSize = FileUtils.getPathSize(path);
                    if (0 != tmpSize) {
                        size += tmpSize;
                        reportTrashFile(handle, path, tmpSize);
                    }
                }
            }
            return size;
        }

        private void reportTrashFile(Handler handle, String path, long size) {
            postTrashMessage(handle, 1, path, size);
            // Remember the path for the clean step
            TrashSettings.getInstance(context).addCachePath(path);
        }

        @Override
        public void clean(Handler handle) {
            if (selected) {
                ArrayList<String> paths = TrashSettings.getInstance(context).getCachePaths();
                long size;

                for (String path : paths) {
                    if (cancelled) {
                        break;
                    }
                    size = deleteAndMeasure(path);
                    totalSize -= size;
                    if (totalSize < 0) {
                        totalSize = 0;
                    }
                    postTrashMessage(handle, 3, path, size);
                }
                if (0 != totalSize && !cancelled) {
                    postTrashMessage(handle, 3, "", totalSize);
                    totalSize = 0;
                }

                // Forget the remembered paths
                TrashSettings.getInstance(context).clearCachePaths();
            }
        }

        @Override
        public void toggleSelection(SelectListener listener) {
            selected = !selected;
            TrashSettings.getInstance(context).setCacheSelected(selected);

            if (null != listener) {
                listener.onSelectChanged(selected);
            }
        }

        public long deleteAndMeasure(String path) {
            long size = FileUtils.getPathSize(path);
            FileUtils.deleteFile(context, path);

            return size;
        }

        @Override
        public ArrayList<String> getPaths() {
            return TrashSettings.getInstance(context).getCachePaths();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Finds directories with no entries on the storage roots and deletes them, together with any
     * parents they leave empty.
     */
    public static class AdverTrashItem extends FileClearItem {
        public AdverTrashItem(Context context) {
            this.context = context;

            selected = TrashSettings.getInstance(context).isAdverSelected();
            titleResId = R.string.file_clear_item_adver;
        }

        @Override
        public void scan(Handler handle) {
            totalSize = 0;

            if (selected) {
                totalSize += scanEmptyDirectories(handle);
                TrashSettings.getInstance(context).addTrashSize(totalSize);
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "Scan adver trash file finish, total size = " + totalSize);
            }
        }

        /**
         * Walks both storage roots in full, phone storage first and then the SD card, and sums
         * what each walk reports.
         */
        private long scanEmptyDirectories(Handler handle) {
            long size = 0;

            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packlist = pm.getInstalledPackages(0);
            FileCategoryHelper fileCategoryHelper = new FileCategoryHelper(context);

            File fileSD = null;
            File filePhone = null;
            if (StorageUtils.hasPhoneStorage()) {
                filePhone = new File(StorageUtils.getPhoneStoragePath());
            }

            if (StorageUtils.hasSdCard()) {
                fileSD = new File(StorageUtils.getSdCardPath());
            }

            if (null != filePhone) {
                size += scanDirectory(handle, filePhone);
            }

            if (null != fileSD) {
                size += scanDirectory(handle, fileSD);
            }

            return size;
        }

        /**
         * Recursive walk: a plain file counts 0, and a directory with entries sums its children. A
         * directory with no entries, or whose listing gives null, is reported with its own length.
         * For example, a root holding empty folder b and file c.txt yields only b.
         */
        private long scanDirectory(Handler handle, File directory) {
            long size = 0;

            // Checked at each directory, so a cancel stops further descent.
            if (!directory.isDirectory() || cancelled) {
                return 0;
            }

            File[] files = directory.listFiles();

            if (null != files && 0 != files.length) {
                for (File child : files) {
                    size += scanDirectory(handle, child);
                }
            } else {
                // File.length on a directory is not a content size, so the sizes reported here
                // depend on the file system.
                size += directory.length();
                reportEmptyDirectory(handle, directory.getPath(), directory.length());
            }


            return size;
        }

        private void reportEmptyDirectory(Handler handle, String path, long size) {
            DebugLogger.getInstance().info(FILE_CLEAR_INFO, "scanTrashFile scan empty directory :" + path);
            postTrashMessage(handle, 1, path, size);
            // Remember the path for the clean step
            TrashSettings.getInstance(context).addAdverPath(path);
        }

        @Override
        public void clean(Handler handle) {
            if (selected) {
                ArrayList<String> paths = TrashSettings.getInstance(context).getAdverPaths();
                long size;

                for (String path : paths) {
                    if (cancelled) {
                        break;
                    }
                    // Uses this class's own deleteAndMeasure, which removes only directories that
                    // are empty.
                    size = deleteAndMeasure(path);
                    totalSize -= size;
                    if (totalSize < 0) {
                        totalSize = 0;
                    }
                    postTrashMessage(handle, 3, path, size);
                }
                if (0 != totalSize && !cancelled) {
                    postTrashMessage(handle, 3, "", totalSize);
                    totalSize = 0;
                }

                // Forget the remembered paths
                TrashSettings.getInstance(context).clearAdverPaths();
            }
        }

        @Override
        public void toggleSelection(SelectListener listener) {
            selected = !selected;
            TrashSettings.getInstance(context).setAdverSelected(selected);

            if (null != listener) {
                listener.onSelectChanged(selected);
            }
        }

        /**
         * The size is the directory entry's length before removal. A directory that has gained
         * entries since the scan is left in place, yet its length is still returned and reported.
         */
        public long deleteAndMeasure(String path) {
            File file = new File(path);
            long size = file.length();
            deleteEmptyDirectory(file);

            return size;
        }

        /**
         * Deletes an empty directory and then climbs to its parent, deleting each ancestor that is
         * left empty. It stops at the first one with entries, at one whose path ends with the
         * suffix tested below, or when there is no parent.
         */
        private void deleteEmptyDirectory(File directory) {
            File[] files = directory.listFiles();

            // A null listing counts as empty, as in the scan.
            if (null != files && 0 != files.length) {
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "deleteEmptyDirectory no empty file = " + directory.getPath());
                return;
            }

            String path = directory.getParent();

            if (!directory.getPath().endsWith("Doov")) {
                DebugLogger.getInstance().info(FILE_CLEAR_INFO, "deleteEmptyDirectory delete file = " + directory.getPath());
                FileUtils.deleteFile(context, directory.getPath());
                directory.delete();

                if (null != path) {
                    deleteEmptyDirectory(new File(path));
                }
            }
        }

        @Override
        public ArrayList<String> getPaths() {
            return TrashSettings.getInstance(context).getAdverPaths();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Finds APK files through the category helper's query; selecting this item asks the user to
     * confirm first.
     */
    public static class ApkTrashItem extends FileClearItem {
        public ApkTrashItem(Context context) {
            this.context = context;

            selected = TrashSettings.getInstance(context).isApkSelected();
            titleResId = R.string.file_clear_item_apk;
        }

        @Override
        public void scan(Handler handle) {
            totalSize = 0;

            if (selected) {
                FileCategoryHelper fileCategoryHelper = new FileCategoryHelper(context);
                // Sorted by name; the order only affects the sequence of progress messages.
                Cursor cursor = fileCategoryHelper.queryFiles(FileCategoryHelper.FileCategory.Apk,
                        FileSortHelper.SortMethod.name);

                if (null != cursor) {
                    // Column 1 is read as the path and column 2 as the size.
                    while (cursor.moveToNext() && !cancelled) {
                        String path = cursor.getString(1);
                        // Sizes come from the query, not from disk, and rows of size zero are
                        // still reported and remembered. The loop advances before testing
                        // cancelled, so on a cancel the moved-to row is not read, and the partial
                        // total is still added below.
                        long size = cursor.getLong(2);
                        totalSize += size;
                        reportTrashFile(handle, path, size);
                    }
                    cursor.close();

                    // Reached only when the query returned a cursor; with null, the total stays 0
                    // and nothing is stored.
                    TrashSettings.getInstance(context).addTrashSize(totalSize);
                    DebugLogger.getInstance().info(FILE_CLEAR_INFO, "Scan apk trash file finish, total size = " + totalSize);
                }
            }
        }

        private void reportTrashFile(Handler handle, String path, long size) {
            postTrashMessage(handle, 1, path, size);
            // Remember the path for the clean step
            TrashSettings.getInstance(context).addApkPath(path);
        }

        @Override
        public void clean(Handler handle) {
            if (selected) {
                ArrayList<String> paths = TrashSettings.getInstance(context).getApkPaths();
                long size;

                for (String path : paths) {
                    if (cancelled) {
                        break;
                    }

                    size = deleteAndMeasure(path);
                    totalSize -= size;

                    if (totalSize < 0) {
                        totalSize = 0;
                    }

                    postTrashMessage(handle, 3, path, size);
                }

                if (0 != totalSize && !cancelled) {
                    postTrashMessage(handle, 3, "", totalSize);
                    totalSize = 0;
                }

                // Forget the remembered paths
                TrashSettings.getInstance(context).clearApkPaths();
            }
        }

        public long deleteAndMeasure(String path) {
            long size = FileUtils.getPathSize(path);
            FileUtils.deleteFile(context, path);

            return size;
        }


        @Override
        public void toggleSelection(SelectListener listener) {
            // Deselecting takes effect at once; selecting goes through a confirmation dialog.
            if (selected) {
                toggleSelected(listener);
            } else {
                confirmSelection(listener);
            }
        }

        private void toggleSelected(SelectListener listener) {
            selected = !selected;
            TrashSettings.getInstance(context).setApkSelected(selected);

            if (null != listener) {
                listener.onSelectChanged(selected);
            }
        }

        /**
         * Only the positive button changes the selection; the negative button or dismissing the
         * dialog leaves the item unselected.
         */
        private void confirmSelection(final SelectListener listener) {
            AlertDialog.Builder build = new AlertDialog.Builder(context);
            build.setTitle(R.string.file_clear_select_notice_title);
            build.setMessage(R.string.file_clear_select_notice_info);
            build.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Goes through toggleSelected, so the flag is saved and the listener
                            // told, just as when deselecting.
                            ApkTrashItem.this.toggleSelected(listener);
                        }
                    });

            build.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            build.show();
        }

        @Override
        public ArrayList<String> getPaths() {
            return TrashSettings.getInstance(context).getApkPaths();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
