/*
 * Caches screen size and dimension-resource pixel sizes in static fields for the app list and
 * grid. From these it derives the per-column width and an icon scale based on screen width. init
 * must run with a Context before anything reads these fields, since they stay zero until then. It
 * also scales bitmaps and builds an intent that launches a resolved activity.
 */
package com.evrabex.appmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.evrabex.filemanager.R;

public class AppGridMetrics {
    /**
     * columnWidth divides the usable width by this value, so any change must come before init.
     */
    public static int columnCount = 4;

    public static float density;
    public static int iconSize;
    public static int screenWidth;
    public static float sidebarTextSize;
    // 应用列表左右内边距
    public static int appPaddingLeft, appPaddingRight;
    // 每列宽度
    public static int columnWidth;
    public static int textHeight;
    public static int gridPaddingLeft, gridPaddingRight;
    // 字母提示栏（A）
    public static int sortLetterWidth, sortLetterHeight;
    // 滑动条
    public static int slideBarWidth, slideBarPaddingLeft;
    // 图标尺寸缩放比
    public static float densityScale;

    public static void init(Context context) {
        Resources r = context.getResources();
        density = r.getDisplayMetrics().density;
        iconSize = r.getDimensionPixelOffset(R.dimen.gridlayout_app_icon_size);
        screenWidth = r.getDisplayMetrics().widthPixels;
        sidebarTextSize = r.getDimensionPixelSize(R.dimen.sidebar_text_size);
        appPaddingLeft = r.getDimensionPixelOffset(R.dimen.app_apps_view_padding_left);
        appPaddingRight = r.getDimensionPixelOffset(R.dimen.app_apps_view_padding_right);
        gridPaddingLeft = r.getDimensionPixelOffset(R.dimen.gridlayout_padding_left);
        gridPaddingRight = r.getDimensionPixelOffset(R.dimen.gridlayout_padding_right);
        sortLetterWidth = r.getDimensionPixelOffset(R.dimen.sort_letter_width);
        sortLetterHeight = r.getDimensionPixelOffset(R.dimen.sort_letter_height);
        slideBarWidth = r.getDimensionPixelOffset(R.dimen.slide_bar_width);
        slideBarPaddingLeft = r.getDimensionPixelOffset(R.dimen.slide_bar_padding_left);
        // Subtracts both app paddings, the letter column and both grid paddings from the width,
        // then splits what remains across the columns; e.g. 1080 pixels less 120 of them gives
        // (1080 - 120) / 4 = 240. Integer division drops any remainder.
        columnWidth = (screenWidth - appPaddingLeft - appPaddingRight
                - sortLetterWidth - gridPaddingLeft - gridPaddingRight) / columnCount;
        textHeight = r.getDimensionPixelOffset(R.dimen.gridlayout_app_textview_height);
        // Buckets by raw pixel width, not by density: 720 gives 2, 721 through 1080 give 3, and
        // anything wider gives 4.
        if (screenWidth <= 480) {
            densityScale = 1.33f;
        } else if (screenWidth <= 540) {
            densityScale = 1.5f;
        } else if (screenWidth <= 720) {
            densityScale = 2f;
        } else if (screenWidth <= 1080) {
            densityScale = 3f;
        } else {
            densityScale = 4f;
        }
    }

    /**
     * 高分辨力下缩放
     */
    public static int scale(int pix) {
        // Multiplies by densityScale, divides by density, then truncates; e.g. 100 with
        // densityScale 3 and density 2.75 gives 109.
        return (int) (pix * densityScale / density);
    }

    /**
     * 缩放位图
     */
    public static Bitmap scaleBitmap(Bitmap icon, float scaleWidth, float scaleHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Passes the whole source through the matrix with filtering on, producing a bitmap sized
        // by the two factors.
        return Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
    }

    /**
     * 获取启动应用的Intent
     */
    public static Intent createLaunchIntent(ResolveInfo resolveInfo) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the way a launcher starts an app's entry
        // activity.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name);
        intent.setComponent(cn);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context;
        // RESET_TASK_IF_NEEDED brings an existing task back to its launch state.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }
}
