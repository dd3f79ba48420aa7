/*
 * Orders app items only by their sort letters: "@" comes before everything, "#" comes after
 * everything, and all other letters compare as strings.
 */
package com.evrabex.appmanager;

import java.util.Comparator;

/**
 * 排序
 *
 */
public class AppInfoComparator implements Comparator<SortableAppItem> {
    @Override
    public int compare(SortableAppItem o1, SortableAppItem o2) {
        return compareAppInfos(o1, o2);
    }

    /**
     * 按索引字母比较，"@"排在最前，"#"排在最后
     */
    public int compareAppInfos(SortableAppItem o1, SortableAppItem o2) {
        // 自定义number compare
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            // Items with the same letter compare equal, so a stable sort keeps their incoming
            // order within each letter.
            return 0;
        } else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
            // "@" always sorts first and "#" always last.
            return -1;
        } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
            return 1;
        } else {
            // E.g. "B" against "K" gives a negative result.
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
}
