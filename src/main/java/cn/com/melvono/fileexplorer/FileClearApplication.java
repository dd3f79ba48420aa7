/*
 * Builds the device's list of launcher apps on a background thread and resolves app icons for it.
 * onCreate runs two initializers, then records this object as the static instance and reads the
 * launcher's large-icon density. A thread named loadApp queries every launcher activity and adds
 * one entry per activity to AllAppsManager, holding a launch intent, a rendered icon bitmap and a
 * label. runWhenAppsLoaded shares the appsLoaded flag and one pending callback with that thread
 * under this object's lock. Icons are looked up through ResolveInfo, then ActivityInfo, then the
 * owning app's resources, with the platform default icon as the fallback.
 */
package cn.com.melvono.fileexplorer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evrabex.appmanager.AllAppsManager;
import com.evrabex.appmanager.AppEntry;
import com.evrabex.appmanager.AppGridMetrics;
import com.evrabex.appmanager.IconRenderer;
import org.swiftp.SwiftpInitializer;

import java.util.List;

public class FileClearApplication extends Application {
	/**
	 * Set in initialize, so it stays null until onCreate has run.
	 */
	public static FileClearApplication instance;
	private PackageManager packageManager;
	/**
	 * Passed to getDrawableForDensity, so icons are taken at the launcher's large-icon density
	 * rather than the screen density.
	 */
	private int launcherIconDensity;
	private boolean appsLoaded;
	/**
	 * Holds at most one callback; a second registration before loading ends replaces the first.
	 */
	private Runnable pendingCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		SwiftpInitializer.init(this);
		AppInitializer.init(this);
		this.initialize();
	}

	public void initialize() {
		instance = this;
		AppGridMetrics.init(instance);
		this.packageManager = instance.getPackageManager();
		ActivityManager activityManager = (ActivityManager) instance
				.getSystemService(Context.ACTIVITY_SERVICE);
		launcherIconDensity = activityManager.getLauncherLargeIconDensity();
		// The package manager queries and icon rendering run off the main thread, so onCreate
		// returns without waiting for them.
		new Thread("loadApp") {
			@Override
			public void run() {
				try {
					// loadLauncherApps catches its own errors, so the flag below is set even when
					// reading the list failed part way.
					FileClearApplication.this.loadLauncherApps();
					// The flag is set before the pending callback is checked, under the same lock
					// as runWhenAppsLoaded. A callback registered after this point runs at once in
					// runWhenAppsLoaded instead of here.
					synchronized (FileClearApplication.this) {
						appsLoaded = true;
						if (pendingCallback != null) {
							pendingCallback.run();
						}
					}
				} catch (Throwable e) {
				}
			}
		}.start();
	}

	/**
	 * If loading has not finished, the callback is only stored and later runs on the loader
	 * thread; otherwise it runs at once on the caller's thread. Callers therefore cannot rely on
	 * which thread runs it.
	 */
	public synchronized void runWhenAppsLoaded(Runnable callback) {
		this.pendingCallback = callback;
		if (appsLoaded && pendingCallback != null) {
			pendingCallback.run();
			pendingCallback = null;
		}
	}

	public void loadLauncherApps() {
		try {
			// ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that appear in the
			// launcher.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> list = this.packageManager.queryIntentActivities(
					intent, 0);
			for (int i = 0; i < list.size(); i++) {
				ResolveInfo info = list.get(i);
				Intent launchIntent = AppGridMetrics
						.createLaunchIntent(info);
				CharSequence label = info.loadLabel(this.packageManager);
				Bitmap iconBitmap = IconRenderer.renderIconCached(
						getIconForResolveInfo(info), instance,
						info.activityInfo.name.hashCode());
				AppEntry appInfo = new AppEntry(launchIntent, iconBitmap,
						label);
				AllAppsManager.getInstance().addApp(appInfo);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Also after a throw while reading entries, so the entries read before it are shown.
			AllAppsManager.getInstance().finishLoading();
		}
	}

	/**
	 * Returns true only when the package exists and has ApplicationInfo.FLAG_SYSTEM set. A null
	 * name, an unknown package or any error gives false.
	 */
	public boolean isSystemPackage(String packageName) {
		boolean systemPackage = false;
		if (packageName != null) {
			try {
				PackageInfo packageInfo = this.packageManager
						.getPackageInfo(packageName, 0);
				if (packageInfo != null && packageInfo.applicationInfo != null
						&& (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					systemPackage = true;
				}

			} catch (Throwable e) {

			}
		}
		return systemPackage;
	}

	public List<ResolveInfo> getLauncherActivities(String packageName) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// A null package name sets no package restriction, so the query then matches launcher
		// activities of all packages.
		mainIntent.setPackage(packageName);
		return this.packageManager.queryIntentActivities(
				mainIntent, 0);
	}

	public static FileClearApplication getInstance() {
		return instance;
	}

	public Drawable getIconForResolveInfo(ResolveInfo info) {
		return this.getIconForActivity(info.activityInfo);
	}

	/**
	 * getIconResource gives the activity's own icon, or the application's icon when the activity
	 * has none. The default icon is used when the app's resources cannot be loaded or the id is 0.
	 */
	public Drawable getIconForActivity(ActivityInfo info) {
		Resources resources = null;
		try {
			resources = this.packageManager
					.getResourcesForApplication(info.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// falls back to the default icon below
		}
		if (resources != null) {
			int iconId = info.getIconResource();
			if (iconId != 0) {
				return getIconForResource(resources, iconId);
			}
		}
		return getDefaultIcon();
	}

	/**
	 * A failed load leaves icon null. Icons narrower than iconSize are scaled up to an iconSize
	 * square; for example, a 96 px icon with iconSize 144 is scaled by 1.5.
	 */
	public Drawable getIconForResource(Resources resources, int iconId) {
		Drawable icon = null;
		try {
			icon = resources.getDrawableForDensity(iconId,
					this.launcherIconDensity);
		} catch (Throwable e) {
		}
		if (icon != null && icon.getIntrinsicWidth() < AppGridMetrics.iconSize) {
			icon = scaleDrawable(resources, icon, AppGridMetrics.iconSize,
					AppGridMetrics.iconSize);
		}
		if (icon == null) {
			icon = getDefaultIcon();
		}
		return icon;
	}

	public Drawable getDefaultIcon() {
		return getIconForResource(Resources.getSystem(),
				android.R.mipmap.sym_def_app_icon);
	}

	private  Drawable scaleDrawable(Resources resources,Drawable drawable,
			int w, int h) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap oldbmp = drawableToBitmap(drawable);
		Matrix matrix = new Matrix();
		float scaleWidth;
		float scaleHeight;
		// Float division gives separate factors per axis, so a 96×72 drawable scaled to 144×144
		// gets 1.5 and 2.0 and is stretched to a square.
		scaleWidth = ((float) w / width);
		scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidth, scaleHeight);
		// The whole source bitmap is used, and the filter flag smooths the enlarged pixels.
		Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height,
				matrix, true);
		return new BitmapDrawable(resources, newbmp);
	}

	private  Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Opaque drawables use RGB_565, which has no alpha and uses 2 bytes per pixel; any other
		// opacity keeps transparency with ARGB_8888.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
						: Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// The bounds must be set before drawing so the drawable fills the whole bitmap.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;

	}
}
