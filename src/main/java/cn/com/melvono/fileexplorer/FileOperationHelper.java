package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copy, move, delete and new folder for the file lists. Copy and move only put the files on a
 * static clipboard; paste then copies or moves them into a folder. paste and delete work off the
 * main thread and run onDone on the main thread.
 */
public class FileOperationHelper {
    /**
     * Null when nothing waits to be pasted; paste reads it on the calling thread and clears it.
     */
    private static ArrayList<FileInfo> clipboard;
    private static boolean moving;

    public static ArrayList<FileInfo> getClipboard() {
        return clipboard;
    }

    public static void copy(ArrayList<FileInfo> files) {
        // A copy of the list, so later changes to the caller's list don't reach the clipboard.
        clipboard = new ArrayList<FileInfo>(files);
        moving = false;
    }

    public static void move(ArrayList<FileInfo> files) {
        clipboard = new ArrayList<FileInfo>(files);
        moving = true;
    }

    public static boolean isMoving() {
        return moving;
    }

    public static void clearClipboard() {
        clipboard = null;
        moving = false;
    }

    /**
     * Copies or moves the clipboard's files into destDir and empties the clipboard. A name that
     * is already there gets a new one ("a (1).txt"); a folder is never pasted into itself or one
     * of its subfolders, and a move into the folder a file is already in does nothing.
     */
    public static void paste(final String destDir, Runnable onDone) {
        // Taken and cleared before the thread starts, so a new copy or move can't change this run.
        final ArrayList<FileInfo> files = clipboard;
        final boolean move = moving;
        clearClipboard();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // With nothing on the clipboard only onDone runs.
                if (files == null) {
                    return;
                }
                File dest = new File(destDir).getAbsoluteFile();
                for (FileInfo info : files) {
                    File src = new File(info.filePath).getAbsoluteFile();
                    String destPath = dest.getPath();
                    String srcPath = src.getPath();
                    // Skips pasting a folder into itself or below it, e.g. /a into /a/b, which
                    // would copy without end; the added "/" keeps /ab from matching /a.
                    if (destPath.equals(srcPath) || destPath.startsWith(srcPath + "/")
                            || (move && dest.equals(src.getParentFile()))) {
                        continue;
                    }
                    File target = getFreeName(dest, src.getName());
                    // A move tries a rename first; when that fails the file is copied, and the
                    // source is deleted only if every part copied.
                    if (move && src.renameTo(target)) {
                        continue;
                    }
                    if (copyTree(src, target) && move) {
                        FileUtils.deleteFile(FileClearApplication.getInstance(), srcPath);
                    }
                }
            }
        }, onDone);
    }

    public static void delete(final Context context, final ArrayList<FileInfo> files, Runnable onDone) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                for (FileInfo info : files) {
                    FileUtils.deleteFile(context, info.filePath);
                }
            }
        }, onDone);
    }

    public static boolean createFolder(String parentDir, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        File folder = new File(parentDir, name);
        return !folder.exists() && folder.mkdir();
    }

    /**
     * onDone is posted to the main looper so it may touch views; a null onDone is skipped.
     */
    private static void runInBackground(final Runnable work, final Runnable onDone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                work.run();
                if (onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        }).start();
    }

    // "a.txt" becomes "a (1).txt", "a (2).txt", ... until the name is free.
    private static File getFreeName(File dir, String name) {
        File target = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // A leading dot (dot == 0) counts as no extension: ".nomedia" becomes ".nomedia (1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, base + " (" + i + ")" + ext);
        }
        return target;
    }

    private static boolean copyTree(File src, File target) {
        if (src.isDirectory()) {
            // ok turns false if any folder or file under src fails, but the rest is still copied.
            boolean ok = target.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= copyTree(child, new File(target, child.getName()));
                }
            }
            return ok;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
