/*
 * Robolectric test of AppManagerActivity. It installs four launcher apps in the shadow package
 * manager, opens the screen, and reads the visible rows for sorting, search, sidebar letters,
 * button actions and refresh after an uninstall. waitForLoading joins the app's loading threads by
 * name and then idles the main looper. The h1000dp qualifier lays out every row as a child, so
 * child index equals list position throughout.
 */
package com.evrabex.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrabex.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row on screen
public class AppManagerTest {

    /**
     * Shadow of the application's package manager, shared by install() and the uninstall step.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Test
    public void listsSearchesAndActsOnLauncherApps() throws Exception {
        // Lets any load already running finish before packages are installed.
        waitForLoading();
        install("com.example.alpha", "Alpha Notes", false);
        install("com.example.map", "百度地图", false);
        install("com.example.calc", "Calculator", true);
        install("com.example.chat", "微信", false);
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        AppManagerActivity activity = controller.get();
        waitForLoading();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_app_listview);
        // File Manager is not installed by the test. The Chinese names sort by the initial of
        // their pinyin: 百度地图 under B, 微信 under W.
        List<String> all = Arrays.asList("Alpha Notes", "百度地图", "Calculator", "File Manager", "微信");
        assertEquals(all, rows(list));
        // One touch per row group gives five letters.
        assertEquals(Arrays.asList("A", "B", "C", "F", "W"), sideBarLetters((SideBar) activity.findViewById(R.id.sidebar), 5));

        // A part of the name as written, or of the pinyin in any case, narrows the list.
        TextView search = (TextView) activity.findViewById(R.id.app_search);
        // "Not" matches part of "Alpha Notes" as written.
        search.setText("Not");
        idle();
        assertEquals(Arrays.asList("Alpha Notes"), rows(list));
        // Mixed-case "DiTu" matches the pinyin of 地图.
        search.setText("DiTu");
        idle();
        assertEquals(Arrays.asList("百度地图"), rows(list));
        activity.findViewById(R.id.cancel_search).performClick();
        idle();
        assertEquals(all, rows(list));

        // Tap launches; uninstall asks the system for a user app and opens a system app.
        row(list, 0).findViewById(R.id.app_item_app).performClick();
        assertStarted(Intent.ACTION_MAIN, null, "com.example.alpha");
        // A user app's uninstall button sends ACTION_DELETE with a package: URI and no component.
        row(list, 0).findViewById(R.id.button_uninstall).performClick();
        assertStarted(Intent.ACTION_DELETE, "package:com.example.alpha", null);
        // Row 2 is Calculator, a system app, so the button reads Open and launches it.
        TextView calcButton = row(list, 2).findViewById(R.id.button_uninstall);
        assertEquals("Open", calcButton.getText().toString());
        calcButton.performClick();
        assertStarted(Intent.ACTION_MAIN, null, "com.example.calc");
        // Row 1 is 百度地图; clear opens its settings details page.
        row(list, 1).findViewById(R.id.button_clear).performClick();
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.example.map", null);
        // Row 4 is 微信; the authority button opens the same details page.
        row(list, 4).findViewById(R.id.authority_manager).performClick();
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.example.chat", null);

        // An app uninstalled while the screen was away is gone when it comes back.
        controller.pause().stop();
        packages.removeActivity(new ComponentName("com.example.chat", "com.example.chat.Main"));
        packages.removePackage("com.example.chat");
        controller.restart().resume();
        waitForLoading();
        assertEquals(Arrays.asList("Alpha Notes", "百度地图", "Calculator", "File Manager"), rows(list));

        // Keys other than back, such as volume, are left to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // Two apps of the "#" group, whose names start with no letter, sort as equals either way.
        AppEntry entry = AllAppsManager.getInstance().getAppList().get(0).appEntry;
        SortableAppItem one = new SortableAppItem(entry, "#");
        SortableAppItem two = new SortableAppItem(entry, "#");
        assertEquals(0, new AppInfoComparator().compare(one, two));
        assertEquals(0, new AppInfoComparator().compare(two, one));
    }

    /**
     * The flags choose a system or user app. The MAIN/LAUNCHER filter makes the activity appear in
     * launcher queries, and nonLocalizedLabel supplies its name.
     */
    private void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    /** The application and each onResume load the apps on their own threads. */
    private static void waitForLoading() throws InterruptedException {
        // A thread that has already ended is not in the set, so join returns at once when loading
        // is done.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("loadApp") || t.getName().equals("refreshApps")) {
                t.join();
            }
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(RecyclerView list, int i) {
        // Child index matches list position only while every row is laid out from the top.
        return list.getChildAt(i);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    /** Touches each of the sidebar's slots in turn and collects the letters it reports. */
    private static List<String> sideBarLetters(SideBar sideBar, int count) {
        final List<String> letters = new ArrayList<String>();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.TouchingLetterListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        // Touches the middle of each equal slot; for a 500 px bar and five slots, y is 50, 150,
        // 250, 350 and 450.
        float slot = (float) sideBar.getHeight() / count;
        for (int i = 0; i < count; i++) {
            long now = SystemClock.uptimeMillis();
            sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, slot * (i + 0.5f), 0));
            sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, slot * (i + 0.5f), 0));
        }
        return letters;
    }

    private static void assertStarted(String action, String data, String pkg) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, started.getAction());
        // A missing URI or component compares as null, so passing null asserts its absence.
        assertEquals(data, started.getData() == null ? null : started.getData().toString());
        assertEquals(pkg, started.getComponent() == null ? null : started.getComponent().getPackageName());
    }
}
