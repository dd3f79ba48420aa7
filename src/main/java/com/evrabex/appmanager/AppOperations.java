package com.evrabex.appmanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.adservice.PromoteLabelService;

/**
 * The actions of an app row: each hands the package over to a system screen.
 */
public class AppOperations {

    /**
     * Asks the system to uninstall the package; the system asks the user to confirm.
     */
    public static void uninstall(Context context, String packageName) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so context should be an activity. Returning here
        // does not mean the app was removed, since the user may cancel.
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    /**
     * The app's details screen, where its storage and data are cleared.
     */
    public static void clearData(Context context, String packageName) {
        openAppDetails(context, packageName);
    }

    /**
     * The app's details screen, which leads to its permissions; the permission screen itself
     * opens only for system apps.
     */
    public static void openPermissionManager(Context context, String packageName) {
        openAppDetails(context, packageName);
    }

    public static void loadPromoteLabel(Context context, String packageName, AppEntry.LabelCallback callback) {
        PromoteLabelService.loadLabel(context, packageName, callback);
    }

    private static void openAppDetails(Context context, String packageName) {
        // Same as uninstall: context should be an activity, since no new-task flag is set.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
    }
}
