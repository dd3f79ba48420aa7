/*
 * Adapts a file-list Activity to the FileViewInteraction contract used by FileViewInteractionHub,
 * backing searches within a file category. The hub, adapter and list are supplied after
 * construction. setFileAdapter must pass an ArrayAdapter over the same list this class fills,
 * because results are written into that list and the adapter is then notified on the UI thread.
 * refreshFileList queries the category helper, refills the list from the cursor and refreshes the
 * view. Copy and move requests take the hub's current selection and hand it to
 * FileOperationHelper.
 */
package cn.com.melvono.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.android.org.fileexplorer.DebugLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileViewHost implements FileViewInteraction {

    private FileViewInteractionHub interactionHub;
    private FileIconHelper iconHelper;
    private FileCategoryHelper categoryHelper;
    private ArrayAdapter<FileInfo> fileAdapter;
    private Activity activity;
    private ArrayList<FileInfo> fileList;

    public FileViewHost(Activity activity, FileIconHelper iconHelper,  FileCategoryHelper categoryHelper) {
        this.activity = activity;
        this.iconHelper = iconHelper;
        this.categoryHelper = categoryHelper;
    }

    @Override
    public void setInteractionHub(FileViewInteractionHub interactionHub) {
        this.interactionHub = interactionHub;
    }

    /**
     * The adapter is cast to ArrayAdapter, so it must be one; fileNameList is kept by reference
     * and refilled in place.
     */
    @Override
    public void setFileAdapter(ListAdapter adapter, ArrayList<FileInfo> fileNameList) {
        DebugLogger.getInstance().info(TAG, "setFileAdapter");
        fileAdapter = (ArrayAdapter<FileInfo>) adapter;
        fileList = fileNameList;
    }

    @Override
    public View getViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * May be called from any thread. The host activity must be a FileListActivity, because the
     * runnable casts it to show the empty view when the adapter has no rows.
     */
    @Override
    public void onDataChanged() {
        DebugLogger.getInstance().info(TAG, "onDataChanged");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fileAdapter.notifyDataSetChanged();
                ((FileListActivity) activity).setEmptyViewVisible(fileAdapter.getCount() == 0);
            }
        });
    }

    /**
     * Returns a content URI for the chosen file with read permission and closes the activity; on
     * any error the stack trace is printed and the activity stays open.
     */
    @Override
    public void setResultFile(FileInfo f) {
        try {
            String path = FileOpenHelper.getUriForFile(activity, new File(f.filePath)).toString();
            activity.setResult(Activity.RESULT_OK, Intent.parseUri(path, 0)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOperation(int id) {
        // Selection is prepared before any branch, so getSelectedFiles below sees the current
        // choice.
        interactionHub.prepareSelection();
        switch (id) {
            // Copy and move each answer to a resource id and a fixed numeric id; the selection is
            // cleared after the request so it does not carry into the next operation.
            case R.id.button_operation_copy:
            case 104:
                onCopyRequested(interactionHub.getSelectedFiles());
                interactionHub.clearSelection();
                return true;
            case R.id.button_operation_move:
            case 106:
                onMoveRequested(interactionHub.getSelectedFiles());
                interactionHub.clearSelection();
                return true;
            case 3:
                return true;
            case R.id.MENU_OPERATION_REFRESH:
                interactionHub.onRefreshMenu();
                return true;
            // Unhandled ids return false so the caller can process them.
            default:
                    return false;
        }
    }

    @Override
    public String getDisplayPath(String path) {
        return path;
    }

    @Override
    public List<PathInfo> getPathInfos(String path) {
        List<PathInfo> pathInfos =  new ArrayList<PathInfo>();
        PathInfo pathInfo = new PathInfo();
        pathInfo.title = path;
        pathInfo.path = path;
        pathInfos.add(pathInfo);
        return pathInfos;
    }

    @Override
    public String getPathTitle(String displayPath) {
        return "";
    }
    
    @Override
    public View getActionBarContainer() {
        return activity.findViewById(R.id.action_bar_container);
    }

    @Override
    public void runOnUiThread(Runnable r) {
        activity.runOnUiThread(r);
    }

    @Override
    public boolean canOpenPath(String path) {
        return true;
    }

    @Override
    public boolean isGlobalMenu(int id) {
        return  (R.id.MENU_OPERATION_NEW == id) ||
                (R.id.MENU_OPERATION_SHOWHIDE == id) ||
                (R.id.MENU_OPERATION_SEARCH == id);
    }

    @Override
    public FileIconHelper getIconHelper() {
        return iconHelper;
    }
    
    /**
     * Returns null for a missing list or an index outside 0 to size - 1; for example, any position
     * gives null when the list is empty.
     */
    @Override
    public FileInfo getFileItem(int pos) {
        if (fileList == null || pos < 0 || pos > fileList.size() - 1) {
            return null;
        }
        return fileList.get(pos);
    }

    @Override
    public void sortFiles(FileSortHelper sort) {
        Collections.sort(fileList, sort.getComparator());
        onDataChanged();
    }

    @Override
    public Collection<FileInfo> getFileList() {
        return fileList;
    }

    @Override
    public void onFileUpdated(FileInfo file) {
        refreshInteraction();
    }

    /**
     * For Favorite and All, an empty search returns false without querying or touching the list;
     * other categories query even when the search is empty.
     */
    @Override
    public boolean refreshFileList(String path, String search, FileSortHelper sort) {
        DebugLogger.getInstance().info(TAG, "onRefreshFileList");
        FileCategoryHelper.FileCategory curCategory = categoryHelper.getCategory();
        if (FileCategoryHelper.FileCategory.Favorite == curCategory
                || FileCategoryHelper.FileCategory.All == curCategory) {
            if(TextUtils.isEmpty(search))
                return false;
        }

        Cursor c = categoryHelper.queryFilesByName(curCategory, search, sort.getSortMethod());
        fillFromCursor(c, sort); // fill data
        onDataChanged();
        return true;
    }

    /**
     * The list is cleared first, so a null cursor leaves it empty. Columns are read as id, path,
     * size and modified time in seconds; for example, 5 becomes 5000 milliseconds.
     */
    private void fillFromCursor(Cursor c, FileSortHelper sort) {
        fileList.clear();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // new a FileInfo
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.dbId = c.getLong(0);
                    fileInfo.filePath = c.getString(1);
                    fileInfo.fileName = FileUtils.getNameFromPath(fileInfo.filePath);
                    fileInfo.fileSize = c.getLong(2);
                    fileInfo.modifiedDate = c.getLong(3) * 1000;

                    // add the FileInfo into the data list.
                    fileList.add(fileInfo);
                } while (c.moveToNext());
            }
            c.close();

            // Only name sorting is redone here; other methods keep the order the query returned.
            if (sort.getSortMethod() == FileSortHelper.SortMethod.name)
                Collections.sort(fileList, sort.getComparator());
        }
    }

    @Override
    public int getFileCount() {
        // Counts the adapter's rows, so setFileAdapter must have run first.
        return fileAdapter.getCount();
    } 
    
    private void refreshInteraction() {
        interactionHub.refreshView();
    }

    /**
     * An empty selection does nothing. Otherwise the files go on the clipboard, so the next folder
     * list opened offers paste.
     */
    private void onCopyRequested(ArrayList<FileInfo> files) {
        if (files.size() == 0) {
            return;
        } else {
            FileOperationHelper.copy(files);
        }
    }

    /**
     * An empty selection does nothing; otherwise the files are handed to FileOperationHelper.move.
     */
    private void onMoveRequested(ArrayList<FileInfo> files) {
        if (files.size() == 0) {
            return;
        } else {
            FileOperationHelper.move(files);
        }
    }
    
    private static final String TAG = "FileCategoryListenerNew";
    @Override
    public void onRefresh() {
        // Does nothing until setInteractionHub has supplied a hub.
        if (interactionHub != null) {
            interactionHub.onRefresh();
        }
    }
}
