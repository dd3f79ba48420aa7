/*
 * Searches file names on phone storage, SD card and USB storage and lists the matches. Each change
 * to the query text hands the new key to a single background SearchThread. That thread clears the
 * shared fileResults list and walks each storage root depth-first. After each root it appends that
 * root's matches to fileResults and posts a message, and the main thread then copies fileResults
 * into the adapter. fileResults also serves as the lock for every shared step. A newer key stops
 * the current walk after the directory being scanned. Tapping a directory returns its root, its
 * path and the view mode as the result; tapping a file opens it.
 */
package cn.com.melvono.fileexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.org.fileexplorer.DebugLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchTextView;

    private ListView fileListView;

    /**
     * Comes from the launching intent and is passed back unchanged in returnResult.
     */
    private int viewMode = FileViewInteractionHub.Mode.View.getValue();

    /**
     * Filled by the search thread and read by the main thread. It is also the monitor that guards
     * itself and the pending-request check.
     */
    private ArrayList<FileInfo> fileResults = new ArrayList<FileInfo>();

    /**
     * Built during activity construction on the main thread, so refreshResults runs where the list
     * can be changed. what 1 means the results changed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshResults();
                    break;
            }
        }

    };
    private ArrayAdapter<FileInfo> adapter = null;
    private SearchThread searchThread = null;
    private FileIconHelper iconHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_search_list);
        StorageUtils.inflateTitleBar(this, (FrameLayout) findViewById(R.id.action_bar_container), R.layout.file_search_action_bar2);
        // Posting runs setSupportActionBar on a later pass of the main loop, after onCreate has
        // returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
            }
        });
        fileListView = (ListView) findViewById(R.id.file_path_list);
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to the View mode when the intent has no "view_mode" extra.
            viewMode =
                    intent.getIntExtra("view_mode", FileViewInteractionHub.Mode.View.getValue());
        }
        iconHelper = new FileIconHelper(this);
        adapter = new FileListAdapter(this, R.layout.file_search_list_item, new ArrayList<FileInfo>(), iconHelper);
        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter holds the rows as last shown, so the position is checked against
                // its count.
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }

                FileInfo fileInfo = adapter.getItem(position);
                // A directory ends the activity with that directory as the result. A file is
                // opened and the activity stays.
                if (fileInfo.isDir) {
                    returnResult(fileInfo);
                } else {
                    openFile(fileInfo);
                }
            }
        });
        // The empty view is shown until the first non-empty results arrive.
        updateEmptyView(true);
        initBackButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_view_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.onActionViewExpanded();
        searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchTextView.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        searchTextView.setTextColor(getResources().getColor(android.R.color.background_light));
        searchTextView.setTextSize(14);
        searchView.onActionViewExpanded();
        searchView.setIconified(true);
        // Clears the search edit frame's side margins so the field spans the full width of the
        // bar.
        LinearLayout searchEditFrame = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)searchEditFrame.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        searchEditFrame.setLayoutParams(params);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Uses reflection to call MenuBuilder's hidden setOptionalIconsVisible so icons show
            // in the overflow menu. Matching on the simple name covers any class named
            // MenuBuilder, and any failure is only logged.
            if(menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        DebugLogger.getInstance().info("SearchActivity", "onQueryTextSubmit search text:" + s);
        // Returns false so the default submit handling applies. The search already runs on every
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        DebugLogger.getInstance().info("SearchActivity", "onQueryTextChange search text:" + s);
        // Each change, including clearing the field, requests a new search.
        startSearch(s);
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchThread != null) {
            // Sets running to false. The run loop sees this only between steps, so a walk already
            // in progress finishes first.
            searchThread.stopSearch();
        }
    }

    private void initBackButton() {
        ImageView back = (ImageView) findViewById(R.id.home);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private void updateEmptyView(boolean isEmpty) {
        View emptyView = findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        fileListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * One SearchThread is reused for all queries, started once. The request is made while holding
     * fileResults.
     * The thread holds the same lock when it clears results and when it checks for a newer
     * request, so a key change never falls between those steps.
     */
    private void startSearch(String searchStr) {
        // The thread object is created once and reused for every later query.
        if (searchThread == null) {
            searchThread = new SearchThread();
        }

        if (searchThread.getState() == Thread.State.NEW) {
            searchThread.start();
        }

        synchronized (fileResults) {
            searchThread.requestSearch(searchStr);
        }
    }

    private void notifyResultsChanged() {
        // Called from the search thread. The message is handled by refreshResults on the main
        // thread.
        handler.sendEmptyMessage(1);
    }

    /**
     * Runs on the main thread through handler. The search thread changes fileResults, so the
     * adapter gets a copy of it here, and the list only sees rows changed on its own thread.
     */
    private void refreshResults() {
        synchronized (fileResults) {
            // Automatic notification is off so clear and addAll do not each refresh the list.
            // notifyDataSetChanged below refreshes once and turns automatic notification back on.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(fileResults);
        }
        // The empty view appears whenever no rows are left, including right after a new search
        // clears the results.
        updateEmptyView(adapter.getCount() == 0);
        adapter.notifyDataSetChanged();
    }

    private void returnResult(FileInfo fileInfo) {
        Intent data = new Intent();
        // rootPath is the storage root the match was found under, set in searchFilesInDir.
        data.putExtra("root_directory", fileInfo.rootPath);
        data.putExtra("curr_directory", fileInfo.filePath);
        data.putExtra("view_mode", viewMode);
        setResult(RESULT_OK, data);
        finish();
    }

    private void openFile(FileInfo fileInfo) {
        try {
            FileOpenHelper.openFile(this, fileInfo.filePath);
        } catch (Exception e) {
            DebugLogger.getInstance().error("SearchActivity", "fail to view file: " + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * requestSearch sets searchPending and searchKey under this thread's monitor. startSearch
     * calls it while holding fileResults, and run clears the flag under fileResults, so a new
     * request and the clearing of the flag never interleave.
     */
    private class SearchThread extends Thread {
        /**
         * Volatile so that stopSearch, called on the main thread, is seen by the run loop.
         */
        private volatile boolean running = false;
        private boolean searchPending = false;
        private String searchKey;

        /**
         * Matches for the root currently being walked. Only this thread touches it, and it is
         * copied into fileResults after each root.
         */
        private ArrayList<FileInfo> results = new ArrayList<FileInfo>();

        public synchronized void stopSearch() {
            running = false;
            notifyAll();
        }

        public synchronized void requestSearch(String key) {
            searchPending = true;
            searchKey = key;
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                // A pending key clears the old results and starts a walk. When no key is pending,
                // the loop sleeps and checks again.
                if (searchPending) {
                    synchronized (fileResults) {
                        fileResults.clear();
                        notifyResultsChanged();
                        searchPending = false;
                    }

                    // searchKey is read after the lock is released. A request made after that
                    // point leaves searchPending set, so the walk stops early and the loop
                    // restarts with the newer key.
                    searchAllStorages(searchKey);
                } else {
                    try {
                        DebugLogger.getInstance().info("SearchActivity", "wait searching stop:");
                        // Polls every 500 ms for a new key or a stop.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        DebugLogger.getInstance().error("SearchActivity", "Thread.sleep exception:" + e);
                    }
                }
            }
        }

        private void searchAllStorages(String searchStr) {
            DebugLogger.getInstance().info("SearchActivity", "searchAllStorageThread will search str :" + searchStr);
            if (StorageUtils.hasPhoneStorage()) {
                // Cleared for each root, so each root's matches are added to fileResults exactly
                // once.
                results.clear();
                boolean result = searchDirectoryRecursive(StorageUtils.getPhoneStoragePath(), searchStr, StorageUtils.getPhoneStoragePath());
                // false means a newer key arrived. The remaining roots are skipped, and run sees
                // searchPending and starts over.
                if (!result) {
                    return;
                }
                synchronized (fileResults) {
                    // Only a root with matches posts a refresh. A root with none leaves the list
                    // as it was.
                    if (results.size() != 0) {
                        fileResults.addAll(results);
                        notifyResultsChanged();
                    }
                }
            }

            // The SD card follows the same steps as phone storage, after it.
            if (StorageUtils.hasSdCard()) {
                results.clear();
                boolean result = searchDirectoryRecursive(StorageUtils.getSdCardPath(), searchStr, StorageUtils.getSdCardPath());
                if (!result) {
                    return;
                }
                synchronized (fileResults) {
                    if (results.size() != 0) {
                        fileResults.addAll(results);
                        notifyResultsChanged();
                    }
                }
            }

            // USB storage is searched last, with the same steps as the roots before it.
            if (StorageUtils.hasUsbStorage()) {
                results.clear();
                boolean result = searchDirectoryRecursive(StorageUtils.getUsbStoragePath(), searchStr, StorageUtils.getUsbStoragePath());
                if (!result) {
                    return;
                }
                synchronized (fileResults) {
                    if (results.size() != 0) {
                        fileResults.addAll(results);
                        notifyResultsChanged();
                    }
                }
            }

            DebugLogger.getInstance().info("SearchActivity", "Search End str :" + searchStr);
        }

        /**
         * Returns false when the scan of this directory or of one below it saw a newer request;
         * the rest of the walk is then skipped. An empty, missing or non-directory path counts as
         * not aborted.
         */
        private boolean searchDirectoryRecursive(String path, String searchStr, String fileRoot) {
            boolean result = true;
            DebugLogger.getInstance().info("SearchActivity", "searchDirectory path:" + path);
            if (TextUtils.isEmpty(path)) {
                return result;
            }
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                return true;
            }
            // Matches in this directory are collected before descending. Results therefore list a
            // directory's own entries before those of its subdirectories, in listFiles order.
            result = searchFilesInDir(path, searchStr, fileRoot);
            if (!result) {
                return result;
            }

            // A directory that cannot be listed yields null and is not descended into. The result
            // stays true.
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    // Only subdirectories are recursed into. Files in this directory were already
                    // matched by searchFilesInDir.
                    if (f.isDirectory()) {
                        result = searchDirectoryRecursive(f.getPath(), searchStr, fileRoot);
                        if (!result) {
                            return result;
                        }
                    }
                }
            }
            return result;
        }

        private boolean searchFilesInDir(String path, String searchStr, String fileRoot) {
            boolean result = true;
            DebugLogger.getInstance().info("SearchActivity", "searchFileInCurrentDir path:" + path);
            if (TextUtils.isEmpty(path)) {
                return result;
            }
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                return result;
            }
            // Only entries that SearchFileFilter accepts for searchStr are returned, and these can
            // be files or directories.
            File[] listFiles = file.listFiles(new SearchFileFilter(searchStr));
            if (listFiles == null) {
                DebugLogger.getInstance().info("SearchActivity", "searchFile listFiles null");
            } else {
                DebugLogger.getInstance().info("SearchActivity", "searchFile find file num: " + listFiles.length);
                FileInfo fileInfo = null;
                for (File f : listFiles) {
                    String absolutePath = f.getAbsolutePath();
                    DebugLogger.getInstance().info("SearchActivity", "searchFile find file name:" + f.getName());
                    // A match is kept only if StorageUtils accepts it under both checks.
                    if (StorageUtils.isNormalFile(absolutePath)
                            && StorageUtils.shouldShowFile(absolutePath)) {
                        fileInfo = new FileInfo();
                        fileInfo.fileName = f.getName();
                        fileInfo.filePath = f.getPath();
                        fileInfo.rootPath = fileRoot;
                        // Matching directories are results too, and tapping one returns it through
                        // returnResult.
                        fileInfo.isDir = f.isDirectory();
                        results.add(fileInfo);
                    }
                }

                // A newer search request aborts the current one
                synchronized (fileResults) {
                    // Checked once per scanned directory, after its matches are collected. For
                    // example, typing "ab" while "a" is still running stops the walk here. The
                    // matches already gathered stay in results and are never copied, because
                    // searchAllStorages returns before adding them.
                    if (searchPending) {
                        result = false;
                    }
                }
            }
            return result;
        }
    }
}
