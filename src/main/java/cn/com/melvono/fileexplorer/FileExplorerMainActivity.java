/*
 * Shows the file explorer's home screen: a list of storage rows and tool rows, plus six category
 * tiles with file counts and sizes. A click on a storage row or a tile starts FileListActivity
 * with the category, an optional root directory and a view or pick mode. In pick mode that
 * activity is started for a result, and the result is passed back to this screen's caller.
 * onResume and a one-second debounce of media broadcasts both lead to refreshPage. refreshPage
 * picks the Home or no-storage page from StorageUtils' state, then re-syncs the storage rows and
 * category figures. The app manager row is appended later, once the application's app loader has
 * finished.
 */
package cn.com.melvono.fileexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melvono.fileexplorer.FileCategoryHelper.CategoryInfo;
import cn.com.melvono.fileexplorer.FileCategoryHelper.FileCategory;
import cn.com.melvono.fileexplorer.StorageUtils.StorageInfo;
import com.android.org.fileexplorer.DebugLogger;
import com.evrabex.appmanager.AppManagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FileExplorerMainActivity extends AppCompatActivity {

	/**
	 * Covers only the six tile views bound in bindCategoryClicks; categoryClickListener looks up
	 * the clicked view's id here.
	 */
	private static HashMap<Integer, FileCategory> categoryByViewId = new HashMap<Integer, FileCategory>();

	static {
		categoryByViewId.put(R.id.category_music, FileCategory.Music);
		categoryByViewId.put(R.id.category_video, FileCategory.Video);
		categoryByViewId.put(R.id.category_picture, FileCategory.Picture);
		categoryByViewId.put(R.id.category_document, FileCategory.Doc);
		categoryByViewId.put(R.id.category_zip, FileCategory.Zip);
		categoryByViewId.put(R.id.category_apk, FileCategory.Apk);
	}

	public static enum ViewPage {
		Home, NoSD, Invalid
	}

	private FileCategoryHelper categoryHelper;
	private boolean pickMode;
	/**
	 * Starts as Invalid, so the first refreshPage with storage present switches to Home.
	 */
	private ViewPage currentPage = ViewPage.Invalid;
	private MediaChangeReceiver mediaReceiver;
	private Timer refreshTimer;
	/**
	 * Message 100 comes from the timer thread and makes refreshPage run on the main thread, where
	 * the views can be touched; onDestroy removes any pending one.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				refreshPage();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Row order: a header at 0, then storage rows inserted from index 1, then a divider, then the
	 * tools section unless picking, then the rows appended by addAppManagerItems.
	 */
	private ArrayList<FileOperationItem> storageItems = new ArrayList<FileOperationItem>();
	private ListView operationList;
	FileOperationAdapter storageAdapter;
	/**
	 * The three storage rows are created in buildItems but not added; refreshStorageItems inserts
	 * or removes each one to match the volumes present.
	 */
	private FileOperationItem phoneStorageItem = null;
	private FileOperationItem sdStorageItem = null;
	private FileOperationItem usbStorageItem = null;

	/**
	 * Debounces bursts of media broadcasts. Each call cancels the pending timer, so only the last
	 * call within one second triggers a refresh. A fired timer ends its thread and clears the
	 * reference only while it is still the pending one.
	 */
	public synchronized void scheduleRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		final Timer timer = new Timer();
		refreshTimer = timer;
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ends this timer's thread after its single run.
				timer.cancel();
				synchronized (FileExplorerMainActivity.this) {
					if (refreshTimer == timer) {
						refreshTimer = null;
					}
				}
				Message message = new Message();
				message.what = 100;
				handler.sendMessage(message);
			}
		}, 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer_main);
		setupActionBar();
		// Must run before setupList, because buildItems reads pickMode to decide whether to add
		// the tools section.
		parseIntent();
		currentPage = ViewPage.Invalid;
		setupList();
		bindCategoryClicks();
		createCategoryHelper();
		registerMediaReceiver();
		StorageUtils.startMonitoring(FileExplorerMainActivity.this);

	}

	@Override
	public void onResume() {
		super.onResume();
		refreshPage();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with registerMediaReceiver in onCreate.
		this.unregisterReceiver(mediaReceiver);
		synchronized (this) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
			}
		}
		handler.removeMessages(100);
	}

	private void setupActionBar() {
		StorageUtils.inflateTitleBar(FileExplorerMainActivity.this,
				(FrameLayout) findViewById(R.id.action_bar_container),
				R.layout.file_normal_title);
		// A zero delay still defers setting the title to a later pass of the main loop instead of
		// doing it inside onCreate.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.title_name))
						.setText(R.string.app_name);
			}
		}, 0L);
	}

	private void parseIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			pickMode = false;
		} else {
			String action = intent.getAction();
			// Pick mode is chosen only for ACTION_GET_CONTENT or the second action string; a null
			// intent or an empty action means browsing.
			if (!(TextUtils.isEmpty(action))) {
				if (action.equals(Intent.ACTION_GET_CONTENT)
						|| action.equals("com.mediatek.filemanager.ADD_FILE")) {
					pickMode = true;
				} else {
					pickMode = false;
				}
			} else {
				pickMode = false;
			}
		}
	}

	private void setupList() {
		this.operationList = ((ListView) findViewById(R.id.file_operation_list));
		buildItems();
		storageAdapter = new FileOperationAdapter(this,
				R.layout.file_storage_item, storageItems);
		operationList.setAdapter(storageAdapter);
		operationList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards the index; rows that have no listener ignore clicks.
				if (storageItems.size() > position && position >= 0) {
					FileOperationItem item = storageItems
							.get(position);
					if (item.getClickListener() != null)
						item.getClickListener().onClick(view);
				}
			}

		});

	}

	private void buildItems() {
		storageItems.clear();
		FileOperationItem headerItem = new FileOperationItem();
		headerItem.setTitle(getString(R.string.file_path_browse));
		headerItem.setAction(false, null);
		storageItems.add(headerItem);

		DebugLogger.getInstance().info("FileExplorerMA", "phone storage is ready");
		phoneStorageItem = new FileOperationItem();
		phoneStorageItem.setTitle(getString(R.string.phone_storage_space));
		// Each storage row opens the Custom category rooted at that volume's path.
		phoneStorageItem.setAction(true, new OnClickListener() {
			public void onClick(View v) {
				openCategory(FileCategory.Custom, StorageUtils.getPhoneStoragePath());
			}
		});

		DebugLogger.getInstance().info("FileExplorerMA", "SD is ready");
		sdStorageItem = new FileOperationItem();
		sdStorageItem.setTitle(getString(R.string.sd_storage_space));
		sdStorageItem.setAction(true, new OnClickListener() {
			public void onClick(View v) {
				openCategory(FileCategory.Custom, StorageUtils.getSdCardPath());
			}
		});
		
		DebugLogger.getInstance().info("FileExplorerMA", "usb otg is ready");
		usbStorageItem = new FileOperationItem();
		usbStorageItem.setTitle(getString(R.string.usb_storage_space));
		usbStorageItem.setAction(true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategory(FileCategory.Custom, StorageUtils.getUsbStoragePath());
			}
		});

		FileOperationItem dividerItem = new FileOperationItem();
		dividerItem.setDivider(true);
		storageItems.add(dividerItem);

		// In pick mode the tools section, with its file-clear row, is left out.
		if (!pickMode) {
			headerItem = new FileOperationItem();
			headerItem.setTitle(getString(R.string.file_tool_browse));
			headerItem.setAction(false, null);
			storageItems.add(headerItem);

			FileOperationItem fileClearItem = new FileOperationItem();
			fileClearItem.setTitle(getString(R.string.file_clear));
			fileClearItem.setAction(true, new OnClickListener() {
				public void onClick(View v) {
					openFileClear();
				}
			});
			storageItems.add(fileClearItem);

			dividerItem = new FileOperationItem();
			dividerItem.setDivider(true);
			storageItems.add(dividerItem);
		}

		// The callback may run on the loader thread or at once, so it posts to the main looper
		// before touching the list and adapter. If there is no application instance, the app
		// manager rows are never added.
		if (FileClearApplication.getInstance() != null) {
			FileClearApplication.getInstance().runWhenAppsLoaded(
					new Runnable() {
						@Override
						public void run() {
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											addAppManagerItems();
										}
									});
						}
					});
		}
	}

	/**
	 * Appends to the end of the list and notifies the adapter, so the rows appear at once.
	 */
	public void addAppManagerItems() {
		try {
			if (this.storageItems != null) {
				FileOperationItem title = new FileOperationItem();
				title.setTitle(getString(R.string.main_more));
				title.setAction(false, null);
				storageItems.add(title);

				FileOperationItem appManager = new FileOperationItem();
				appManager.setTitle(getString(R.string.app_manager));
				appManager.setAction(true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						openAppManager();
					}
				});
				storageItems.add(appManager);
				storageAdapter.notifyDataSetChanged();
			}
		} catch (Throwable e) {
		}
	}

	private void bindClickListener(int id) {
		findViewById(id).setOnClickListener(categoryClickListener);
	}

	private void bindCategoryClicks() {
		bindClickListener(R.id.category_music);
		bindClickListener(R.id.category_video);
		bindClickListener(R.id.category_picture);
		bindClickListener(R.id.category_document);
		bindClickListener(R.id.category_zip);
		bindClickListener(R.id.category_apk);
	}

	View.OnClickListener categoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids not in the map give null, and such clicks are ignored.
			FileCategory c = categoryByViewId.get(v.getId());
			if (c != null) {
				openCategory(c, null);
			}
		}
	};

	private void createCategoryHelper() {
		categoryHelper = new FileCategoryHelper(this);
	}

	/**
	 * With no storage, the current page is saved in pendingPage and NoSD is shown, only once. When
	 * storage returns, the saved page comes back; otherwise Home replaces Invalid or NoSD. For
	 * example, Home, then unmount, gives NoSD with pendingPage Home; remounting then shows Home
	 * again and resets pendingPage. Rows and counts refresh only while storage exists.
	 */
	private void refreshPage() {
		int state = StorageUtils.getStorageState();
		// 0 means no storage is available
		if (state != 0) {
			if (ViewPage.Invalid != pendingPage) {
				showPage(pendingPage);
				pendingPage = ViewPage.Invalid;
			} else if ((ViewPage.Invalid == currentPage)
					|| (ViewPage.NoSD == currentPage)) {
				showPage(ViewPage.Home);
			}

			refreshStorageItems();
		} else if (ViewPage.NoSD != currentPage) {
			pendingPage = currentPage;
			showPage(ViewPage.NoSD);
		}
	}

	public void refreshStorageItems() {
		// The insert position just after the header; each present volume moves it on. This keeps
		// the order phone, SD, USB: with no phone storage, the SD row goes in at 1.
		int index = 1;
		if (StorageUtils.hasPhoneStorage()) {
			// The indexOf check keeps repeated refreshes from adding the same row twice.
			if (storageItems.indexOf(phoneStorageItem) < 0) {
				storageItems.add(1, phoneStorageItem);
			}
			index++;
			StorageInfo phoneInfo = StorageUtils.getPhoneStorageInfo();
			if ((phoneInfo != null) && (phoneStorageItem != null)) {
				phoneStorageItem.setTitle(phoneInfo.title);
				phoneStorageItem.setSummary(phoneInfo.summary);
			}
		} else {
			storageItems.remove(phoneStorageItem);
		}

		if (StorageUtils.hasSdCard()) {
			if (storageItems.indexOf(sdStorageItem) < 0) {
				storageItems.add(index, sdStorageItem);
			}
			index++;
			StorageInfo sdCardInfo = StorageUtils.getSdCardInfo();
			if ((sdCardInfo != null) && (sdStorageItem != null)) {
				sdStorageItem.setTitle(sdCardInfo.title);
				sdStorageItem.setSummary(sdCardInfo.summary);
			}
		} else {
			storageItems.remove(sdStorageItem);
		}

		if (StorageUtils.hasUsbStorage()) {
			if (storageItems.indexOf(usbStorageItem) < 0) {
				storageItems.add(index, usbStorageItem);
			}
			// No increment here, because USB is the last storage row.
			StorageInfo usbInfo = StorageUtils.getUsbStorageInfo();
			if ((usbInfo != null) && (usbStorageItem != null)) {
				usbStorageItem.setTitle(usbInfo.title);
				usbStorageItem.setSummary(usbInfo.summary);
			}
		} else {
			storageItems.remove(usbStorageItem);
		}
		if (storageAdapter != null) {
			storageAdapter.notifyDataSetChanged();
		}
		
		// Counts are recomputed before they are read. Categories without a count or size view get
		// id 0 and are skipped. Other never gets a size.
		categoryHelper.refreshCategoryInfos();
		for (FileCategory fc : FileCategoryHelper.categories) {
			CategoryInfo categoryInfo = categoryHelper.getCategoryInfos().get(fc);
			updateCategoryCount(fc, categoryInfo.count);
			if (FileCategory.Other != fc) {
				updateCategorySize(fc, categoryInfo.size);
			}
		}
	}

	private void registerMediaReceiver() {
		mediaReceiver = new MediaChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction("cn.com.doov.action.file_change");
		// With a data scheme set, the filter matches only broadcasts that carry a file: URI, and
		// that includes the custom action.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);
	}

	/**
	 * The page to restore when storage becomes available again; Invalid means none is saved.
	 */
	private ViewPage pendingPage = ViewPage.Invalid;

	private void showPage(ViewPage page) {
		// Only acts on a change: both pages are hidden first, then at most one is shown, and
		// Invalid leaves both hidden.
		if (currentPage != page) {
			currentPage = page;
			setViewVisible(R.id.category_page, false);
			setViewVisible(R.id.sd_not_available_page, false);

			switch (page) {
			case Home:
				setViewVisible(R.id.category_page, true);
				break;
			case NoSD:
				setViewVisible(R.id.sd_not_available_page, true);
				break;
			default:
				break;
			}
		}
	}

	private void setViewVisible(int id, boolean visible) {
		View view = findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setViewText(int viewId, String text) {
		TextView textView = (TextView) findViewById(viewId);
		textView.setText(text);
	}

	private void openCategory(FileCategory category, String pathDirectory) {
		categoryHelper.setCategory(category);
		Intent intent = new Intent(this, FileListActivity.class);
		// The category travels by enum name. root_directory is added only for a non-empty path, so
		// tile clicks, which pass null, send none.
		intent.putExtra("file_category", category.name());
		if (!TextUtils.isEmpty(pathDirectory)) {
			intent.putExtra("root_directory", pathDirectory);
		}
		DebugLogger.getInstance().info("FileExplorerMA", "onCategorySelected mIsPickMode:"
						+ pickMode);
		if (pickMode) {
			DebugLogger.getInstance().info("FileExplorerMA", "startActivityForResult");
			intent.putExtra("view_mode",
					FileViewInteractionHub.Mode.Pick.getValue());
			// Request code 0; onActivityResult passes the chosen data back.
			startActivityForResult(intent, 0);
		} else {
			intent.putExtra("view_mode",
					FileViewInteractionHub.Mode.View.getValue());
			startActivity(intent);
		}
	}

	private void openFileClear() {
		startActivity(new Intent(this, FileClearActivity.class));
	}

	private void openAppManager() {
		startActivity(new Intent(this, AppManagerActivity.class));
	}

	private void updateCategoryCount(FileCategory category, long count) {
		int viewId = getCategoryCountId(category);
		if (viewId != 0) {
			// Shown in parentheses, for example "(12)".
			setViewText(viewId, "(" + count + ")");
		}
	}

	private void updateCategorySize(FileCategory category, long size) {
		int viewId = getCategorySizeId(category);
		if (viewId != 0) {
			setViewText(viewId, StorageUtils.formatSize(size));
		}
	}

	/**
	 * Returns 0 for categories without a tile, such as Custom and Other, and the update methods
	 * skip 0.
	 */
	private static int getCategoryCountId(FileCategory c) {
		int id = 0;
		switch (c) {
		case Music:
			id = R.id.category_music_count;
			break;
		case Video:
			id = R.id.category_video_count;
			break;
		case Picture:
			id = R.id.category_picture_count;
			break;
		case Doc:
			id = R.id.category_document_count;
			break;
		case Zip:
			id = R.id.category_zip_count;
			break;
		case Apk:
			id = R.id.category_apk_count;
			break;
		}
		return id;
	}

	private static int getCategorySizeId(FileCategory c) {
		int id = 0;
		switch (c) {
		case Music:
			id = R.id.category_music_size;
			break;
		case Video:
			id = R.id.category_video_size;
			break;
		case Picture:
			id = R.id.category_picture_size;
			break;
		case Doc:
			id = R.id.category_document_size;
			break;
		case Zip:
			id = R.id.category_zip_size;
			break;
		case Apk:
			id = R.id.category_apk_size;
			break;
		}
		return id;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLogger.getInstance().info("FileExplorerMA", "onActivityResult");
		// In pick mode, a returned selection is passed to this activity's caller with RESULT_OK
		// and the screen closes; a null result keeps it open.
		if ((data != null) && pickMode) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class MediaChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugLogger.getInstance().verbose(
					"FileExplorerMA",
					"received broadcast: " + action.toString());
			// These match the four filter actions; each one restarts the one-second refresh
			// debounce.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
					|| action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals("cn.com.doov.action.file_change")) {
				scheduleRefresh();
			}
		}
	}
}
