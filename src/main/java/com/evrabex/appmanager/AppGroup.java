/*
 * Holds the apps filed under one index letter, keeping that letter as a plain string.
 */
package com.evrabex.appmanager;

import java.util.ArrayList;

/**
 * 按索引字母分组的应用程序
 */
public class AppGroup {

    /**
     * 一组应用程序
     */
    public ArrayList<SortableAppItem> items = new ArrayList<SortableAppItem>();

    /**
     * 组索引
     */
    public String sortLetters;

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getSortLetters() {
        return sortLetters;
    }
}
