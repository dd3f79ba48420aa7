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
 * setInteractionHub, and sorting through setSortHelper.
 */
public interface FileViewInteraction {

    public Context getContext();

    public FileIconHelper getIconHelper();

    /**
     * Returns the container view of the file view.
     *
     * @return FileView's container
     */
    public View getContainerView();

    public View getViewAt(int i);

    public void updateView();

    public Collection<FileInfo> getFiles();

    public FileInfo getFileAt(int position);

    public int getFileCount();

    public void removeFile(FileInfo info);

    public void selectItem(FileInfo info);

    public boolean isItemChecked(int pos);

    public boolean isPositionSelectable(int pos);

    public void postRunnable(final Runnable runnable);

    public void setInteractionHub(FileViewInteractionHub interactionHub);

    public void setSortHelper(FileSortHelper sortHelper);

    public void setAdapter(ListAdapter adapter,
                           ArrayList<FileInfo> files);

    public void refreshView();

    public boolean isValidPath(String path);

    public String resolveTitle(String path);

    public String formatPath(String path);

    public void startActivity(Intent intent);

    public List<PathInfo> listEntries(String path);

    public boolean searchFiles(String lastQuery, String lastSubmittedQuery,
                               FileSortHelper sort);

    /**
     * The fields have package access, so only classes in this package can read or set them.
     */
    public static class PathInfo {
        int kind;

        String label;

        String detail;

    }
}
