/*
 * Keeps the clean screen's settings and its last scan results in one shared instance built on the
 * application context. State and the four selected flags are read from and written to a private
 * preferences file on every call. The path lists and total size are plain fields: a scan adds to
 * them, resetScanData clears them before the next one, and they are lost when the process ends.
 */
package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * What the file clean screen keeps: its state and each kind's selected flag (saved, so they last
 * across screens and restarts), and the last scan's paths per kind and total size (in memory).
 */
public class TrashSettings {
    private static final String PREFS_NAME = "trash_settings";
    private static final String KEY_STATE = "state";
    private static final String KEY_CACHE = "cache_selected";
    private static final String KEY_UNLOAD = "unload_selected";
    private static final String KEY_ADVER = "adver_selected";
    private static final String KEY_APK = "apk_selected";

    private static TrashSettings instance;

    /**
     * All flag and state reads and writes go straight through this, so no value is cached in the
     * object.
     */
    private final SharedPreferences prefs;

    private final ArrayList<String> cachePaths = new ArrayList<String>();
    private final ArrayList<String> unloadPaths = new ArrayList<String>();
    private final ArrayList<String> adverPaths = new ArrayList<String>();
    private final ArrayList<String> apkPaths = new ArrayList<String>();

    private long trashSize;

    private TrashSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TrashSettings getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the shared instance holds no activity.
            instance = new TrashSettings(context.getApplicationContext());
        }
        return instance;
    }

    public int getState() {
        // State is 0 until one has been saved.
        return prefs.getInt(KEY_STATE, 0);
    }

    public void setState(int state) {
        // apply makes the value readable at once and writes it to disk in the background.
        prefs.edit().putInt(KEY_STATE, state).apply();
    }

    public boolean isCacheSelected() {
        // The cache, unload and adver kinds are selected by default until turned off.
        return prefs.getBoolean(KEY_CACHE, true);
    }

    public void setCacheSelected(boolean selected) {
        prefs.edit().putBoolean(KEY_CACHE, selected).apply();
    }

    public boolean isUnloadSelected() {
        return prefs.getBoolean(KEY_UNLOAD, true);
    }

    public void setUnloadSelected(boolean selected) {
        prefs.edit().putBoolean(KEY_UNLOAD, selected).apply();
    }

    public boolean isAdverSelected() {
        return prefs.getBoolean(KEY_ADVER, true);
    }

    public void setAdverSelected(boolean selected) {
        prefs.edit().putBoolean(KEY_ADVER, selected).apply();
    }

    /** Off until the user confirms, since APK files may still be wanted. */
    public boolean isApkSelected() {
        return prefs.getBoolean(KEY_APK, false);
    }

    public void setApkSelected(boolean selected) {
        prefs.edit().putBoolean(KEY_APK, selected).apply();
    }

    public void addCachePath(String path) {
        cachePaths.add(path);
    }

    public ArrayList<String> getCachePaths() {
        // Returns the list itself, so a caller that changes it changes what this object holds.
        return cachePaths;
    }

    public void clearCachePaths() {
        cachePaths.clear();
    }

    public void addUnloadPath(String path) {
        unloadPaths.add(path);
    }

    public ArrayList<String> getUnloadPaths() {
        return unloadPaths;
    }

    public void clearUnloadPaths() {
        unloadPaths.clear();
    }

    public void addAdverPath(String path) {
        adverPaths.add(path);
    }

    public ArrayList<String> getAdverPaths() {
        return adverPaths;
    }

    public void clearAdverPaths() {
        adverPaths.clear();
    }

    public void addApkPath(String path) {
        apkPaths.add(path);
    }

    public ArrayList<String> getApkPaths() {
        return apkPaths;
    }

    public void clearApkPaths() {
        apkPaths.clear();
    }

    public void addTrashSize(long size) {
        // Sizes add up across calls; only resetScanData brings the total back to 0.
        trashSize += size;
    }

    public long getTrashSize() {
        return trashSize;
    }

    /** Forgets the last scan: its total and every kind's paths. */
    public void resetScanData() {
        trashSize = 0;
        cachePaths.clear();
        unloadPaths.clear();
        adverPaths.clear();
        apkPaths.clear();
    }
}
