package com.evrabex.appmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Test
    public void listsSearchesAndActsOnLauncherApps() throws Exception {
long T=System.currentTimeMillis();
        waitForLoading();
System.err.println("TIMING L44 " + (System.currentTimeMillis()-T));
        install("com.example.alpha", "Alpha Notes", false);
System.err.println("TIMING L46 " + (System.currentTimeMillis()-T));
        install("com.example.map", "百度地图", false);
System.err.println("TIMING L48 " + (System.currentTimeMillis()-T));
        install("com.example.calc", "Calculator", true);
System.err.println("TIMING L50 " + (System.currentTimeMillis()-T));
        install("com.example.chat", "微信", false);
System.err.println("TIMING L52 " + (System.currentTimeMillis()-T));
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
System.err.println("TIMING L54 " + (System.currentTimeMillis()-T));
        AppManagerActivity activity = controller.get();
System.err.println("TIMING L56 " + (System.currentTimeMillis()-T));
        waitForLoading();
System.err.println("TIMING L58 " + (System.currentTimeMillis()-T));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_app_listview);
System.err.println("TIMING L60 " + (System.currentTimeMillis()-T));
        List<String> all = Arrays.asList("Alpha Notes", "百度地图", "Calculator", "File Manager", "微信");
System.err.println("TIMING L62 " + (System.currentTimeMillis()-T));
        assertEquals(all, rows(list));
System.err.println("TIMING L64 " + (System.currentTimeMillis()-T));
        assertEquals(Arrays.asList("A", "B", "C", "F", "W"), sideBarLetters((SideBar) activity.findViewById(R.id.sidebar), 5));
System.err.println("TIMING L66 " + (System.currentTimeMillis()-T));

        // A part of the name as written, or of the pinyin in any case, narrows the list.
        TextView search = (TextView) activity.findViewById(R.id.app_search);
System.err.println("TIMING L70 " + (System.currentTimeMillis()-T));
        search.setText("Not");
System.err.println("TIMING L72 " + (System.currentTimeMillis()-T));
        idle();
System.err.println("TIMING L74 " + (System.currentTimeMillis()-T));
        assertEquals(Arrays.asList("Alpha Notes"), rows(list));
System.err.println("TIMING L76 " + (System.currentTimeMillis()-T));
        search.setText("DiTu");
System.err.println("TIMING L78 " + (System.currentTimeMillis()-T));
        idle();
System.err.println("TIMING L80 " + (System.currentTimeMillis()-T));
        assertEquals(Arrays.asList("百度地图"), rows(list));
System.err.println("TIMING L82 " + (System.currentTimeMillis()-T));
        activity.findViewById(R.id.cancel_search).performClick();
System.err.println("TIMING L84 " + (System.currentTimeMillis()-T));
        idle();
System.err.println("TIMING L86 " + (System.currentTimeMillis()-T));
        assertEquals(all, rows(list));
System.err.println("TIMING L88 " + (System.currentTimeMillis()-T));

        // Tap launches; uninstall asks the system for a user app and opens a system app.
        row(list, 0).findViewById(R.id.app_item_app).performClick();
System.err.println("TIMING L92 " + (System.currentTimeMillis()-T));
        assertStarted(Intent.ACTION_MAIN, null, "com.example.alpha");
System.err.println("TIMING L94 " + (System.currentTimeMillis()-T));
        row(list, 0).findViewById(R.id.button_uninstall).performClick();
System.err.println("TIMING L96 " + (System.currentTimeMillis()-T));
        assertStarted(Intent.ACTION_DELETE, "package:com.example.alpha", null);
System.err.println("TIMING L98 " + (System.currentTimeMillis()-T));
        TextView calcButton = row(list, 2).findViewById(R.id.button_uninstall);
System.err.println("TIMING L100 " + (System.currentTimeMillis()-T));
        assertEquals("Open", calcButton.getText().toString());
System.err.println("TIMING L102 " + (System.currentTimeMillis()-T));
        calcButton.performClick();
System.err.println("TIMING L104 " + (System.currentTimeMillis()-T));
        assertStarted(Intent.ACTION_MAIN, null, "com.example.calc");
System.err.println("TIMING L106 " + (System.currentTimeMillis()-T));
        row(list, 1).findViewById(R.id.button_clear).performClick();
System.err.println("TIMING L108 " + (System.currentTimeMillis()-T));
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.example.map", null);
System.err.println("TIMING L110 " + (System.currentTimeMillis()-T));
        row(list, 4).findViewById(R.id.authority_manager).performClick();
System.err.println("TIMING L112 " + (System.currentTimeMillis()-T));
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.example.chat", null);
System.err.println("TIMING L114 " + (System.currentTimeMillis()-T));

        // An app uninstalled while the screen was away is gone when it comes back.
        controller.pause().stop();
System.err.println("TIMING L118 " + (System.currentTimeMillis()-T));
        packages.removeActivity(new ComponentName("com.example.chat", "com.example.chat.Main"));
System.err.println("TIMING L120 " + (System.currentTimeMillis()-T));
        packages.removePackage("com.example.chat");
System.err.println("TIMING L122 " + (System.currentTimeMillis()-T));
        controller.restart().resume();
System.err.println("TIMING L124 " + (System.currentTimeMillis()-T));
        waitForLoading();
System.err.println("TIMING L126 " + (System.currentTimeMillis()-T));
        assertEquals(Arrays.asList("Alpha Notes", "百度地图", "Calculator", "File Manager"), rows(list));
System.err.println("TIMING L128 " + (System.currentTimeMillis()-T));
    }

    private void install(String pkg, String label, boolean system) throws Exception {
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
        long t0 = System.currentTimeMillis();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("loadApp") || t.getName().equals("refreshApps")) {
                t.join();
            }
        }
        System.err.println("TIMING wait " + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
        idle();
        System.err.println("TIMING idle " + (System.currentTimeMillis() - t0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(RecyclerView list, int i) {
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
        assertEquals(data, started.getData() == null ? null : started.getData().toString());
        assertEquals(pkg, started.getComponent() == null ? null : started.getComponent().getPackageName());
    }
}
