package org.adservice;

import android.content.Context;

import com.evrabex.appmanager.AppEntry;

/**
 * Stand-in for the outside ad service that supplied promotional labels for installed apps. The
 * service is not rebuilt: this stand-in has no labels, so the callback is never called.
 */
public class PromoteLabelService {
    public static void loadLabel(Context context, String packageName, AppEntry.LabelCallback callback) {
    }
}
