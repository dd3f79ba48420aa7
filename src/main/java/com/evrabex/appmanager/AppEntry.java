/*
 * Holds one launchable app's intent, icon, title and system flag, plus a promotion label and a
 * click count that is saved per package. The constructor fetches the label once. Its callback
 * stores the text and color, then posts to the main thread to update whichever row views were last
 * bound through bindLabelViews, matched by the view's tag. Click counts live in the private
 * preferences file "mostly_name", keyed by package name, so entries that share a package share one
 * count.
 */
package com.evrabex.appmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.melvono.fileexplorer.FileClearApplication;

/**
 * 代表着每个应用程序
 */
public class AppEntry {

    /**
     * 应用程序组件名
     */
    public ComponentName componentName;
    /**
     * 应用程序带的图标
     */
    public Bitmap icon;
    /**
     * 应用程序Activity对应的Intent；可以通过此Intent启动应用程序
     */
    public Intent intent;
    /**
     * 应用程序带的label
     */
    public CharSequence title;
    /**
     * 应用是否系统应用
     */
    public boolean isSystemApp;
    /**
     * 应用程序促销语
     */
    public String label;
    /**
     * 促销语颜色
     */
    public int labelColor;
    /**
     * 促销语对应的TextView
     */
    public TextView labelView;

    /**
     * 清理按钮对应的TextView
     */
    public TextView clearButtonView;

    /**
     * 点击次数
     */
    public int clickCount;

    /**
     * Opened lazily by the first click-count read or write, then reused.
     */
    private SharedPreferences prefs;

    public AppEntry(Intent intent, Bitmap icon, CharSequence title) {
        this.intent = intent;
        this.componentName = intent.getComponent();
        this.icon = icon;
        this.title = title;
        // An intent without a component leaves isSystemApp false and the entry with no package
        // name.
        if (componentName != null) {
            isSystemApp = FileClearApplication.getInstance().isSystemPackage(componentName.getPackageName());
        }
        // Starts the label load as soon as the fields are set, so bindLabelViews may run before or
        // after the label arrives; either order ends with the label shown.
        loadLabel();
    }

    /**
     * 加载应用程序促销语
     */
    public void loadLabel() {
        // Any throwable while starting the load, including one from a null componentName, is
        // swallowed and leaves label null, so bound rows keep the label view hidden.
        try {
            AppOperations.loadPromoteLabel(FileClearApplication.getInstance(), componentName.getPackageName(), new LabelCallback() {
                @Override
                public void onLabelLoaded(String label, int labelColorResId) {
                    AppEntry.this.label = label;
                    // The callback supplies a color resource id; it is resolved here to a color
                    // int once and reused for both the label and the clear button.
                    AppEntry.this.labelColor = FileClearApplication.getInstance().getResources().getColor(labelColorResId);
                    // labelView is read only when the post runs, and is skipped once a recycled
                    // row is bound to another entry.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A null view, or a view re-tagged by another entry's bindLabelViews,
                            // skips the update, so a late label never lands on the wrong row.
                            if (labelView != null && labelView.getTag() == AppEntry.this) {
                                labelView.setText(AppEntry.this.label);
                                labelView.setTextColor(labelColor);
                                labelView.setVisibility(View.VISIBLE);
                                if (clearButtonView != null) {
                                    clearButtonView.setTextColor(labelColor);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * 绑定促销语控件
     */
    public void bindLabelViews(TextView labelView, TextView clearButtonView) {
        // Holds the row's views so a label that arrives later can update them. Recycled rows hand
        // their views over to whichever entry binds them next, marked by the view's tag.
        this.labelView = labelView;
        this.clearButtonView = clearButtonView;
        // This tag is what the runnable posted in loadLabel compares against.
        labelView.setTag(this);
        // A label that arrived before binding is applied at once. An empty or missing label hides
        // the view, so a recycled row drops the previous entry's text.
        if (!TextUtils.isEmpty(label)) {
            labelView.setText(label);
            labelView.setTextColor(labelColor);
            labelView.setVisibility(View.VISIBLE);
            if (clearButtonView != null) {
                clearButtonView.setTextColor(labelColor);
            }
        } else {
            labelView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载点击次数
     */
    public void refreshClickCount() {
        // Re-reads the stored count and overwrites the in-memory value.
        clickCount = loadClickCount();
    }

    /**
     * 点击次数递增
     */
    public void incrementClickCount() {
        if (prefs == null) {
            prefs = FileClearApplication.getInstance().
                    getSharedPreferences("mostly_name", Context.MODE_PRIVATE);
        }
        // Without a package there is no key, so the click is neither counted nor stored.
        if (componentName != null && componentName.getPackageName() != null) {
            clickCount++;
            // commit writes synchronously, so the new count is saved before this returns; e.g. a
            // stored 4 becomes 5.
            prefs.edit().putInt(componentName.getPackageName(), clickCount).commit();
        }
    }

    /**
     * 获取点击次数
     */
    public int loadClickCount() {
        if (prefs == null) {
            prefs = FileClearApplication.getInstance().
                    getSharedPreferences("mostly_name", Context.MODE_PRIVATE);
        }
        // A missing package reads as zero instead of touching any key.
        if (componentName == null || componentName.getPackageName() == null) {
            clickCount = 0;
        } else {
            clickCount = prefs.getInt(componentName.getPackageName(), 0);
        }
        return clickCount;
    }

    /**
     * Receives a label string and a color resource id, not a resolved color value.
     */
    public static interface LabelCallback {
        void onLabelLoaded(String label, int colorResId);
    }
}
