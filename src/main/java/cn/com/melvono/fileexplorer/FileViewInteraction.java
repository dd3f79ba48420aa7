/*
 * Declares what a file list view gives FileViewInteractionHub: its context, icon helper and views,
 * the current file list with item lookup and count, callbacks for data changes, refresh, updates
 * and results, path display and open checks, activity start and UI-thread posting, and a list
 * refresh by path, search text and sort order.
 */
package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What FileViewInteractionHub uses from a file list view. The hub is attached through
 * setInteractionHub, and sorting through sortFiles.
 */
public interface FileViewInteraction {

    public Context getContext();

    public FileIconHelper getIconHelper();

    /**
     * Returns the container view of the file view.
     *
     * @return FileView's container
     */
    public View getActionBarContainer();

    public View getViewById(int id);

    public void onDataChanged();

    public Collection<FileInfo> getFileList();

    public FileInfo getFileItem(int pos);

    public int getFileCount();

    public void onFileUpdated(FileInfo file);

    public void setResultFile(FileInfo f);

    public boolean onOperation(int id);

    public boolean isGlobalMenu(int id);

    /**
     * Lets the hub post work that touches views onto the UI thread.
     */
    public void runOnUiThread(Runnable r);

    public void setInteractionHub(FileViewInteractionHub interactionHub);

    public void sortFiles(FileSortHelper sort);

    public void setFileAdapter(ListAdapter adapter,
                               ArrayList<FileInfo> fileNameList);

    public void onRefresh();

    public boolean canOpenPath(String path);

    public String getPathTitle(String displayPath);

    public String getDisplayPath(String path);

    public void startActivity(Intent intent);

    public List<PathInfo> getPathInfos(String path);

    public boolean refreshFileList(String path, String search,
                                   FileSortHelper sort);

    /**
     * One entry from getPathInfos: a kind, a display title and a path. The fields are
     * package-private, so only classes in this package read or fill them.
     */
    public static class PathInfo {
        int kind;

        String title;

        String path;

    }
}
