/*
 * Wraps an AppEntry with the single letter it is grouped and sorted under. The letter is taken
 * from the pinyin of the title unless one is given. The class also starts the app and records the
 * click.
 */
package com.evrabex.appmanager;

/**
 * 应用程序具有拼音索引信息
 */
public class SortableAppItem {
    public SortableAppItem(AppEntry appEntry) {
        this.appEntry = appEntry;
        initSortLetter(appEntry.title.toString());
    }

    public SortableAppItem(AppEntry appEntry, String sortLetters) {
        this.appEntry = appEntry;
        setSortLetters(sortLetters);
    }

    /**
     * 汉字转换成拼音
     */
    private void initSortLetter(String title) {
        // Only the first pinyin character counts, upper-cased; an empty result makes substring
        // throw.
        String pinyin = PinyinConverter.getInstance().toPinyin(title);
        String sortString = pinyin.substring(0, 1).toUpperCase();
        // E.g. pinyin starting with "w" gives "W"; a digit or symbol gives "#".
        if (sortString.matches("[A-Z]")) {
            setSortLetters(sortString.toUpperCase());
        } else {
            setSortLetters("#");//字母音符等做成#，排在最后
        }
    }

    public AppEntry appEntry;
    public String sortLetters;


    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public String getTitle() {
        return appEntry.title.toString();
    }

    public void launchApp() {
        // Launches first, then bumps the stored click count, then tells AllAppsManager which entry
        // ran.
        AppManagerActivity.getInstance().startActivitySafely(appEntry.intent, 1);
        appEntry.incrementClickCount();
        AllAppsManager.getInstance().onAppLaunched(appEntry);
    }
}
