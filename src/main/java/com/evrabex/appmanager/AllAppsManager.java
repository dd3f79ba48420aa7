package com.evrabex.appmanager;

import android.os.Handler;
import android.os.Looper;

import cn.com.melvono.fileexplorer.FileClearApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the launcher apps FileClearApplication loads and the sorted list AllAppsView shows, and
 * updates the list's adapter and sidebar when the apps are loaded again.
 */
public class AllAppsManager {
    private static AllAppsManager instance;

    /**
     * Each loading thread collects its own entries, so a refresh running beside the start-up
     * load does not mix them.
     */
    private final ThreadLocal<List<AppEntry>> loadingApps = new ThreadLocal<List<AppEntry>>() {
        @Override
        protected List<AppEntry> initialValue() {
            return new ArrayList<AppEntry>();
        }
    };
    /**
     * The apps of the last finished load. Used on the main thread only, like appList.
     */
    private List<AppEntry> loadedApps = new ArrayList<AppEntry>();
    /**
     * The full list, one object for the manager's life, so an adapter holding it sees each
     * reload.
     */
    private final List<SortableAppItem> appList = new ArrayList<SortableAppItem>();
    private AppListAdapter adapter;
    private SideBar sideBar;

    public static synchronized AllAppsManager getInstance() {
        if (instance == null) {
            instance = new AllAppsManager();
        }
        return instance;
    }

    public void addApp(AppEntry appEntry) {
        // Adds to the calling thread's own list, so finishLoading must run on that same thread to
        // hand the list over.
        loadingApps.get().add(appEntry);
    }

    /**
     * Called on the loading thread; its apps replace the shown ones on the main thread.
     */
    public void finishLoading() {
        final List<AppEntry> apps = loadingApps.get();
        // Removed so the next load on this thread, such as a refresh, starts empty.
        loadingApps.remove();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Swapped on the main thread, so loadedApps and appList change only there.
                loadedApps = apps;
                loadApps();
            }
        });
    }

    /**
     * Rebuilds the full list from the last finished load, one item per app sorted by letter.
     */
    public void loadApps() {
        // The same list is cleared and refilled, so an adapter holding getAppList sees the new
        // items once notified.
        appList.clear();
        for (AppEntry appEntry : loadedApps) {
            appList.add(new SortableAppItem(appEntry));
        }
        Collections.sort(appList, new AppInfoComparator());
        updateViews();
    }

    public List<SortableAppItem> getAppList() {
        return appList;
    }

    public void setAdapter(AppListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSideBar(SideBar sideBar) {
        this.sideBar = sideBar;
        // A side bar set after loading gets its letters at once.
        if (sideBar != null) {
            sideBar.setLetters(getLetters());
        }
    }

    /**
     * Reads the launcher apps again on a new thread, so uninstalled apps leave the list and new
     * ones join it.
     */
    public void refresh() {
        new Thread("refreshApps") {
            @Override
            public void run() {
                FileClearApplication.getInstance().loadLauncherApps();
            }
        }.start();
    }

    /**
     * A package with no launcher activity left leaves the list; otherwise its label is loaded
     * again.
     */
    public void refreshApp(String packageName) {
        // An empty launcher list means the package is gone. Only appList changes; loadedApps keeps
        // the package until the next load finishes.
        boolean removed = FileClearApplication.getInstance().getLauncherActivities(packageName).isEmpty();
        Iterator<SortableAppItem> it = appList.iterator();
        while (it.hasNext()) {
            AppEntry appEntry = it.next().appEntry;
            if (packageName.equals(appEntry.componentName.getPackageName())) {
                if (removed) {
                    it.remove();
                } else {
                    appEntry.loadLabel();
                }
            }
        }
        updateViews();
    }

    /**
     * The entry has already saved its click count, and the list stays sorted by letter, so a
     * launch changes nothing shown.
     */
    public void onAppLaunched(AppEntry appEntry) {
    }

    private void updateViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (sideBar != null) {
            sideBar.setLetters(getLetters());
        }
    }

    private List<String> getLetters() {
        List<String> letters = new ArrayList<String>();
        for (SortableAppItem item : appList) {
            // Each letter is kept once, in first-seen order, which follows the sorted list.
            if (!letters.contains(item.getSortLetters())) {
                letters.add(item.getSortLetters());
            }
        }
        return letters;
    }
}
