package cn.com.melvono.fileexplorer;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {
    /**
     * The MIME types of the documents category.
     */
    public static Set<String> docMimeTypes = new HashSet<String>(Arrays.asList(
            "text/plain",
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"));

    public static String zipMimeType = "application/zip";

    /**
     * Text after the last "/", e.g. "/sdcard/a.txt" gives "a.txt"; a path with no "/" comes back
     * whole.
     */
    public static String getNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A file's length, or the total of all files under a folder. A missing path gives 0.
     */
    public static long getPathSize(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            // length() is 0 for a missing path, which gives the 0 above.
            return file.length();
        }
        long size = 0;
        // listFiles is null for an unreadable folder, which then adds nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getPathSize(child.getPath());
            }
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with everything under it.
     */
    public static boolean deleteFile(Context context, String path) {
        File file = new File(path);
        // listFiles is null for a plain file, so only folders recurse; children go first because
        // File.delete removes only an empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(context, child.getPath());
            }
        }
        // The result is only this path's: a child that stays makes it false.
        return file.delete();
    }

    /**
     * Runs onDone, when given, after every path has been deleted.
     */
    public static void deleteFiles(Context context, String[] paths, Runnable onDone) {
        // onDone runs on the calling thread once the loop ends, whatever each delete returned.
        for (String path : paths) {
            deleteFile(context, path);
        }
        if (onDone != null) {
            onDone.run();
        }
    }
}
