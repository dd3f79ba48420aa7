/*
 * Keeps one process-wide map from an ID string to an Activity, reached through a lazily created
 * single instance; register stores an activity under its ID and replaces any activity already
 * stored under that ID.
 */
package cn.com.melvono.fileexplorer;

import android.app.Activity;

import java.util.HashMap;

public class ActivityRegistry {
    private static ActivityRegistry instance;

    private ActivityRegistry() {
    }

    private HashMap<String, Activity> activities = new HashMap<String, Activity>();


    public void register(String activityId, Activity activity) {
        activities.put(activityId, activity);
    }

    public static ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }
}
