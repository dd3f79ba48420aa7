/*
 * Hosts a file browser screen that shows either a directory tree or one file category, chosen by
 * the "file_category" extra of the launching intent. onCreate builds a shared
 * FileViewInteractionHub and two controller/adapter pairs over one item list, then wires one pair
 * as the current view. A broadcast receiver for storage mount changes and a file-change action
 * re-runs updateUI, which swaps between the list and a "storage not available" page. The hub's
 * mode (view, paste, pick, select) steers back handling, menu creation and the empty-view reset.
 * computeScrollPosition keeps a stack of parent-directory scroll offsets so that going back up the
 * tree restores where the user was.
 */
package cn.com.melvono.fileexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.org.fileexplorer.DebugLogger;
import com.android.org.widget.ExpandLayout;
import com.android.org.widget.MyToolBar;

import java.util.ArrayList;

public class FileListActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener {
    private static final String tag = StorageUtils.getTag();

    private FileIconHelper iconHelper;
    private FileCategoryHelper categoryHelper;
    private ExpandLayout expandLayout;

    private FileViewInteractionHub interactionHub;
    private FileBrowserAdapter categoryAdapter = null;
    private ArrayAdapter<FileInfo> listAdapter = null;
    /**
     * Both adapters are built over this one list, and the current controller receives it through
     * setFileAdapter, so whatever the controller loads is exactly what the attached adapter shows.
     */
    private ArrayList<FileInfo> itemList = new ArrayList<FileInfo>();

    private FileViewInteraction listController;
    private FileViewInteraction categoryController;
    /**
     * Points at either categoryController or listController, picked by createFromCategory or
     * createFromList; handleNewIntent can switch it to the list controller later.
     */
    private FileViewInteraction currentController;

    private ListView fileListView;
    private SearchView searchView;

    /**
     * Stays null in pick mode, because onCreateOptionsMenu skips inflation there; setMenuVisible
     * then does nothing.
     */
    private Menu optionsMenu = null;

    /**
     * Matches media mount, media unmount and the custom file-change action; the filter also
     * requires a "file" data scheme, so intents without file: data never arrive. updateUI touches
     * views, so it is hopped onto the UI thread.
     */
    private final BroadcastReceiver tfCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            DebugLogger.getInstance().verbose("FileListActivity", "received broadcast:" + intent.toString());
            DebugLogger.getInstance().verbose("FileListActivity", "received broadcast: action = " + action);
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals("cn.com.doov.action.file_change")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLogger.getInstance().verbose("FileListActivity", "received broadcast: run");
                        updateUI();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_explorer_list_new);

        MyToolBar toolbar = (MyToolBar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        StorageUtils.inflateTitleBar(this, (FrameLayout) findViewById(R.id.action_bar_container), R.layout.file_explorer_list_title);
        // The search view lives in the title layout that inflateTitleBar inflates. Its lookup is
        // posted to the main looper so it runs after that layout is in place.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                searchView = (SearchView) findViewById(R.id.title_operation_search);
                searchView.setOnQueryTextListener(FileListActivity.this);
                searchView.setSubmitButtonEnabled(false);
            }
        });

        categoryHelper = new FileCategoryHelper(this);
        fileListView = (ListView) findViewById(R.id.file_path_list);
        iconHelper = new FileIconHelper(this);

        Intent intent = getIntent();
        if (intent != null) {
            DebugLogger.getInstance().info("FileListActivity", "intent :" + intent);

            String categoryName = intent.getStringExtra("file_category");

            // Without the extra the screen defaults to a custom directory list; a name that is not
            // a FileCategory constant makes Enum.valueOf throw IllegalArgumentException.
            FileCategoryHelper.FileCategory fc = FileCategoryHelper.FileCategory.Custom;
            if (categoryName != null) {
                fc = Enum.valueOf(FileCategoryHelper.FileCategory.class,
                        categoryName);
            }
            // initControllers must run before createFromList or createFromCategory, since both use
            // the hub, controllers and adapters it creates.
            initControllers(intent, fc);
            if (FileCategoryHelper.FileCategory.Custom == fc) {
                createFromList(intent);
            } else {
                createFromCategory(fc);
            }
            // expandLayout is assigned only here, after initControllers has already set a mode;
            // that is why the mode listener checks it for null.
            expandLayout = (ExpandLayout) findViewById(R.id.operation_container_expand_able);
            expandLayout.setFileViewInteractionHub(interactionHub);

            interactionHub.refresh();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction("cn.com.doov.action.file_change");
            intentFilter.addDataScheme("file");
            // Registration happens only when an intent is present, which is the same branch that
            // sets up the hub.
            registerReceiver(tfCardReceiver, intentFilter);
            setupHomeButton();
        }

    }

    /**
     * When a category view is in paste mode, switches to the directory list using the intent's
     * root and current directories so the paste can target a folder; updateUI then re-checks
     * storage and refreshes either way.
     */
    public void handleNewIntent(Intent intent) {
        if (categoryHelper.getCategory() != FileCategoryHelper.FileCategory.Custom
                && interactionHub.getMode() == FileViewInteractionHub.Mode.Paste) {
            createFromList(intent);
            interactionHub.refresh();
        }
        updateUI();
    }

    /**
     * The view_mode extra is an index into Mode.values(), defaulting to View's value; an index
     * outside the array throws ArrayIndexOutOfBoundsException. resolveMode may then turn View into
     * Paste for a custom list.
     */
    private void initControllers(Intent intent, FileCategoryHelper.FileCategory fc) {
        interactionHub = new FileViewInteractionHub(this);
        interactionHub
                .setModeListener(new FileViewInteractionHub.ModeListener() {

                    @Override
                    public void onModeChanged(FileViewInteractionHub.Mode mode) {
                        if (expandLayout != null) {
                            expandLayout.onModeChanged(mode);
                        }
                    }

                });

        interactionHub.setMode(resolveMode(
                FileViewInteractionHub.Mode.values()[intent.getIntExtra(
                        "view_mode",
                        FileViewInteractionHub.Mode.View.getValue())], fc));

        // The category and list controllers get separate adapters, but both adapters share
        // itemList and the hub, so mode changes reach whichever one is shown.
        categoryController = new FileViewHost(this, iconHelper,
                categoryHelper);
        categoryAdapter = new FileBrowserAdapter(this,
                R.layout.file_browser_item_new, itemList, interactionHub,
                iconHelper);

        listController = new ListViewHost(this, iconHelper, categoryHelper);
        listAdapter = new FileBrowserAdapter(this,
                R.layout.file_browser_item_new, itemList, interactionHub,
                iconHelper);

    }

    /**
     * A category has no real directory: the root is "/" and the current path is set to the
     * category's display name, not a filesystem path.
     */
    private void createFromCategory(FileCategoryHelper.FileCategory fc) {
        DebugLogger.getInstance().verbose("FileListActivity", "createFromCategory");
        currentController = categoryController;
        interactionHub.setViewInteraction(currentController);
        currentController.setFileAdapter(categoryAdapter, itemList);
        interactionHub.setRootPath("/");
        categoryHelper.setCategory(fc);
        // The category must be set first, because getCategoryNameRes depends on it.
        interactionHub.setCurrentPath(getString(categoryHelper.getCategoryNameRes()));
        fileListView.setAdapter(categoryAdapter);
        currentController.setInteractionHub(interactionHub);
    }

    /**
     * ACTION_GET_CONTENT forces pick mode, overriding any mode from initControllers. A missing or
     * empty root falls back to the primary storage path. The current directory is set only when
     * the extra is non-empty, so otherwise the hub keeps its own default.
     */
    private void createFromList(Intent intent) {
        String action = intent.getAction();
        DebugLogger.getInstance().verbose("FileListActivity", "createFromList");
        currentController = listController;
        interactionHub.setViewInteraction(currentController);
        currentController.setFileAdapter(listAdapter, itemList);
        currentController.setInteractionHub(interactionHub);
        categoryHelper.setCategory(FileCategoryHelper.FileCategory.Custom);

        String rootDir = null;
        String currentDir = null;

        if (!TextUtils.isEmpty(action)
                && action.equals(Intent.ACTION_GET_CONTENT)) {
            interactionHub.setMode(FileViewInteractionHub.Mode.Pick);
        }

        if (intent != null) {
            rootDir = intent.getStringExtra("root_directory");
            currentDir = intent.getStringExtra("curr_directory");
        }
        if (TextUtils.isEmpty(rootDir)) {
            rootDir = StoragePaths.primaryStoragePath;
        }

        DebugLogger.getInstance().verbose("FileListActivity", "createFromList rootDir : " + rootDir);
        DebugLogger.getInstance().verbose("FileListActivity", "createFromList currentDir : " + currentDir);
        interactionHub.setRootPath(rootDir);
        if (!TextUtils.isEmpty(currentDir)) {
            interactionHub.setCurrentPath(currentDir);
        }
        fileListView.setAdapter(listAdapter);
        currentController.setInteractionHub(interactionHub);
    }

    /**
     * Shows or hides every item; a null menu, as in pick mode, is skipped.
     */
    private void setMenuVisible(Menu menu, boolean isShow) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(isShow);
            }
        }
    }

    /**
     * A custom list checks that its current path is reachable, while a category only needs the SD
     * card. The empty view is shown whenever storage is ready, and setEmptyViewVisible may hide it
     * again after loading. The refresh runs only when storage is ready, so an unmounted card
     * leaves the old list hidden instead of reloaded.
     */
    private void updateUI() {
        DebugLogger.getInstance().verbose("FileListActivity", "updateUI mFileCagetoryHelper.getCurCategory():" + categoryHelper.getCategory());
        boolean sdCardReady = false;
        if (categoryHelper.getCategory() == FileCategoryHelper.FileCategory.Custom) {
            sdCardReady = StorageUtils.isPathAvailable(this.interactionHub
                    .getCurrentPath());
        } else {
            sdCardReady = StorageUtils.isSdCardAvailable();
        }
        findViewById(R.id.sd_not_available_page).setVisibility(
                sdCardReady ? View.GONE : View.VISIBLE);
        findViewById(R.id.file_path_list).setVisibility(
                sdCardReady ? View.VISIBLE : View.GONE);
        findViewById(R.id.empty_view).setVisibility(
                sdCardReady ? View.VISIBLE : View.GONE);
        setMenuVisible(optionsMenu, sdCardReady);
        DebugLogger.getInstance().verbose("FileListActivity", "updateUI sdCardReady:" + sdCardReady);
        if (sdCardReady) {
            interactionHub.refresh();
        }
    }

    /**
     * Pairs a directory with the first visible row the list had when the user went deeper from it.
     */
    private class PathPosition {
        String path;
        int scrollPosition;

        PathPosition(String p, int pos) {
            path = p;
            scrollPosition = pos;
        }
    }

    // Remembers the scroll position of each parent directory while navigating deeper
    private ArrayList<PathPosition> scrollStack = new ArrayList<>();
    private String previousPath;

    /**
     * Returns the row to scroll to for path and records previousPath for the next call. Going
     * deeper, for example from "/a" to "/a/b" with row 12 on top, pushes ("/a", 12) and returns 0.
     * Going back from "/a/b" to "/a", the loop stops at i=1 because "/a" starts with the stack
     * entry's path "/a". It returns 12 and pops entries from the top down to index i-1, which
     * leaves the stack empty. Reloading the same path returns the current first visible row.
     */
    public int computeScrollPosition(String path) {
        int pos = 0;
        if (previousPath != null) {
            DebugLogger.getInstance().info("FileListActivity", "computeScrollPosition path:" + path + ",mPreviousPath:" + previousPath);
            if (path.startsWith(previousPath)) {
                int firstVisiblePosition = fileListView.getFirstVisiblePosition();
                // When the directory being left already sits on top of the stack, the top entry is
                // updated instead of pushed again. This keeps reloads of one level from stacking
                // duplicates.
                if (scrollStack.size() == 0 || !previousPath.equals(scrollStack.get(scrollStack.size() - 1).path)) {
                    scrollStack.add(new PathPosition(previousPath, firstVisiblePosition));
                    DebugLogger.getInstance().info("FileListActivity", "computeScrollPosition: add item: " + previousPath + " " + firstVisiblePosition + " stack count:" + scrollStack.size());
                } else {
                    scrollStack.get(scrollStack.size() - 1).scrollPosition = firstVisiblePosition;
                    DebugLogger.getInstance().info("FileListActivity", "computeScrollPosition: update item: " + previousPath + " " + firstVisiblePosition + " stack count:" + scrollStack.size());
                }
                if (path.equals(previousPath)) {
                    pos = firstVisiblePosition;
                }
            } else {
                int i = 0;
                for (i = 0; i < scrollStack.size(); i++) {
                    if (path.startsWith(scrollStack.get(i).path)) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (i > 0) {
                    pos = scrollStack.get(i - 1).scrollPosition;
                }
                // Removes the matched entry and everything above it, since those directories are
                // no longer ancestors of path.
                for (int j = scrollStack.size() - 1; j >= i - 1 && j >= 0; j--) {
                    scrollStack.remove(j);
                }
            }
        }
        DebugLogger.getInstance().info("FileListActivity", "computeScrollPosition: result pos: " + path + " " + pos + " stack count:" + scrollStack.size());
        previousPath = path;
        return pos;
    }

    /**
     * The selection is posted to the list's queue, so it runs after work already queued on the UI
     * thread, such as the layout for newly loaded items, rather than against the old rows.
     */
    public void setFileListPosition(final int pos) {
        DebugLogger.getInstance().info("FileListActivity", "setFileListPosition pos:" + pos);
        fileListView.post(new Runnable() {
            @Override
            public void run() {
                fileListView.setSelection(pos);
            }
        });
    }

    /**
     * An empty folder leaves nothing to select, so select mode drops back to view mode.
     */
    public void setEmptyViewVisible(boolean show) {
        View emptyView = findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (show) {
            if (interactionHub.getMode() == FileViewInteractionHub.Mode.Select) {
                interactionHub.setMode(FileViewInteractionHub.Mode.View);
            }
        }
    }

    /**
     * An open expand panel is closed first. In view, paste or pick mode inside a custom list below
     * its root, back moves up one folder. Back at the root, or in a category, leaves the activity.
     * Any other mode, such as select, is handed to the hub's goBack.
     */
    @Override
    public void onBackPressed() {
        if (expandLayout.isExpanded()) {
            expandLayout.collapseExpanded();
        } else if (interactionHub.getMode() == FileViewInteractionHub.Mode.View
                || interactionHub.getMode() == FileViewInteractionHub.Mode.Paste
                || interactionHub.getMode() == FileViewInteractionHub.Mode.Pick) {
            // In a custom list, back below the root directory is passed to the hub, which goes up
            // one folder. Back at the root or in a category view leaves the activity.
            if (FileCategoryHelper.FileCategory.Custom == categoryHelper.getCategory()
                    && !interactionHub.isAtRootDir()) {
                interactionHub.goBack();
            } else {
                DebugLogger.getInstance().info("FileListActivity", "onBackPressed super.onBackPressed()");
                super.onBackPressed();
            }
        } else {
            interactionHub.goBack();
        }
    }

    /**
     * The layout may have no home view, in which case no listener is set.
     */
    private void setupHomeButton() {
        ImageView back = (ImageView) findViewById(R.id.home);
        if (back == null)
            return;
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Pick mode gets no options menu at all, and optionsMenu stays null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DebugLogger.getInstance().info("FileListActivity", "onCreateOptionsMenu");
        if (FileViewInteractionHub.Mode.Pick != interactionHub.getMode()) {
            this.getMenuInflater().inflate(R.menu.file_list_menu, menu);
            interactionHub.initMenu(menu);
            optionsMenu = menu;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning false when the SD card is missing keeps the menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DebugLogger.getInstance().info("FileListActivity", "onPrepareOptionsMenu");
        if (!StorageUtils.isSdCardAvailable()) {
            return false;
        }
        interactionHub.updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        DebugLogger.getInstance().info("FileListActivity", "onMenuOpened");
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Clears the listener references; the mode listener is an anonymous inner class and holds a
     * reference to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(tfCardReceiver);
        if (expandLayout != null) {
            expandLayout.setFileViewInteractionHub(null);
        }
        if (interactionHub != null) {
            interactionHub.setModeListener(null);
        }
    }

    /**
     * Pairs with onStart: icon loading is paused while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        DebugLogger.getInstance().info("FileListActivity", "onStop");
        iconHelper.pause();
    }

    /**
     * Storage may have been mounted or removed while the activity was stopped, so visibility and
     * contents are recomputed here.
     */
    @Override
    public void onStart() {
        super.onStart();
        iconHelper.resume();
        updateUI();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filters on every keystroke; returning false leaves the SearchView's default handling in
     * place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        DebugLogger.getInstance().info("FileListActivity", newText);
        interactionHub.setFilter(newText);
        return false;
    }

    /**
     * Reads the same extras as the launch intent: the root is set even when it is null, the
     * directory only when it is non-empty, and the mode is an index into Mode.values().
     * handleNewIntent then may switch to the list view and refreshes through updateUI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLogger.getInstance().info("FileListActivity", "onActivityResult");
        if (data != null) {
            String root = data.getStringExtra("root_directory");
            DebugLogger.getInstance().info("FileListActivity",
                    "onActivityResult root:" + root);
            interactionHub.setRootPath(root);

            String currDirectory = data.getStringExtra("curr_directory");
            DebugLogger.getInstance().info("FileListActivity",
                    "onActivityResult currDirectory:" + currDirectory);
            if (!TextUtils.isEmpty(currDirectory)) {
                interactionHub.setCurrentPath(currDirectory);
            }

            int mode = data.getIntExtra("view_mode", FileViewInteractionHub.Mode.View.getValue());
            DebugLogger.getInstance().info("FileListActivity",
                    "onActivityResult mode:" + mode);
            interactionHub.setMode(FileViewInteractionHub.Mode.values()[mode]);

            handleNewIntent(data);
        }
    }

    /**
     * The toolbar home item acts like back. Other items go to the hub, and only items it does not
     * consume reach the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (!interactionHub.onMenuItemClick(item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // A custom list opened in view mode switches to paste mode while the clipboard holds files
    private FileViewInteractionHub.Mode resolveMode(FileViewInteractionHub.Mode mode,
                                 FileCategoryHelper.FileCategory fc) {
        // The clipboard is read twice, with the null check first so that size() is called only on
        // a non-null list.
        if (FileCategoryHelper.FileCategory.Custom == fc
                && FileViewInteractionHub.Mode.View == mode
                && FileOperationHelper.getClipboard() != null
                && FileOperationHelper.getClipboard().size() > 0) {
            return FileViewInteractionHub.Mode.Paste;
        }
        return mode;
    }

    /**
     * Forwards to the expand panel; does nothing until onCreate has assigned expandLayout.
     */
    public void onSortItemClick(View v) {
        if (expandLayout != null) {
            expandLayout.onSortItemClick(v);
        }
    }

    /**
     * Forwards to the expand panel, with the same null guard as onSortItemClick.
     */
    public void onMoreItemClick(View v) {
        if (expandLayout != null) {
            expandLayout.onMoreItemClick(v);
        }
    }
}
