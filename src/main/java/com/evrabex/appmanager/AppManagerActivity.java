/*
 * Hosts the all-apps view as an activity's content and inflates a shared title bar into the action
 * bar container. It keeps a static handle to the most recent live instance for other code and
 * routes the back key through the view, so a focused search is cleared before leaving. On each
 * resume it refreshes the app manager, on stop it resets search, and on destroy it detaches the
 * view's adapter and sidebar from the manager.
 */
package com.evrabex.appmanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melvono.fileexplorer.StorageUtils;

import com.evrabex.filemanager.R;

public class AppManagerActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy; getInstance returns the most recently created
     * activity while it lives.
     */
    private static AppManagerActivity instance;
    private AllAppsView allAppsView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.allapps_layout);
        StorageUtils.inflateTitleBar(this, (FrameLayout) findViewById(R.id.action_bar_container), R.layout.file_explorer_app_manager_title);
        // A zero delay still queues the task on the main looper, so the label is set after
        // onCreate has returned.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView pathRoot = (TextView) findViewById(R.id.path_root);
                pathRoot.setText(R.string.app_manager);
            }
        }, 0);
        setupHomeButton();
        allAppsView = (AllAppsView) findViewById(R.id.all_app_layout);
    }

    private void setupHomeButton() {
        ImageView back = (ImageView) findViewById(R.id.home);
        // The listener is attached only if the inflated title bar has a home view.
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    public static AppManagerActivity getInstance() {
        return instance;
    }


    /**
     * A missing target and a refused launch both show the same toast; only the refused launch is
     * also logged. A successful start reports back through onActivityResult with this requestCode.
     */
    public void startActivitySafely(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "App isn't installed", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "App isn't installed", Toast.LENGTH_SHORT).show();
            Log.e("AppManagerActivity", "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back is always consumed; other keys, such as volume, get the default handling. Back reaches
     * onBackPressed only when handleBack returns true, that is, when search does not have focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (allAppsView != null) {
                if (allAppsView.handleBack()) {
                    onBackPressed();
                }
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (allAppsView != null) {
            allAppsView.releaseAdapter();
        }
        // Only clears the handle when it still points here, so a newer instance created before
        // this one is destroyed keeps its handle.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so changes made while the screen was away show
        // up.
        AllAppsManager.getInstance().refresh();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (allAppsView != null) {
            // Search is reset each time the screen leaves view, so it opens fresh on return.
            allAppsView.resetSearch();
        }

    }

}
