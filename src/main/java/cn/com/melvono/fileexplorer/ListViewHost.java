package cn.com.melvono.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adapts a FileListActivity to the FileViewInteraction callbacks for a folder on storage. The
 * listing is the folder's entries that pass the category helper's filter.
 */
public class ListViewHost implements FileViewInteraction {

    private FileViewInteractionHub interactionHub;
    private FileIconHelper iconHelper;
    private FileCategoryHelper categoryHelper;
    private ArrayAdapter<FileInfo> fileAdapter;
    private FileListActivity activity;
    private ArrayList<FileInfo> fileList;

    public ListViewHost(FileListActivity activity, FileIconHelper iconHelper, FileCategoryHelper categoryHelper) {
        this.activity = activity;
        this.iconHelper = iconHelper;
        this.categoryHelper = categoryHelper;
    }

    @Override
    public void setInteractionHub(FileViewInteractionHub ia) {
        interactionHub = ia;
    }

    @Override
    public void setFileAdapter(ListAdapter adapter, ArrayList<FileInfo> fileNameList) {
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

    @Override
    public void onDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fileAdapter.notifyDataSetChanged();
                activity.setEmptyViewVisible(fileAdapter.getCount() == 0);
            }
        });
    }

    @Override
    public void setResultFile(FileInfo f) {
        try {
            String path = Uri.fromFile(new File(f.filePath)).toString();
            activity.setResult(Activity.RESULT_OK, Intent.parseUri(path, 0));
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOperation(int id) {
        if (id == R.id.MENU_OPERATION_REFRESH) {
            interactionHub.onRefreshMenu();
            return true;
        }
        return false;
    }

    @Override
    public String getDisplayPath(String path) {
        return StorageUtils.getDisplayPath(activity, path);
    }

    // One entry per folder from the root down to path
    @Override
    public List<PathInfo> getPathInfos(String path) {
        List<PathInfo> pathInfos = new ArrayList<PathInfo>();
        String root = interactionHub.getRootPath();
        File file = new File(path);
        while (file != null && file.getPath().startsWith(root)) {
            PathInfo pathInfo = new PathInfo();
            pathInfo.path = file.getPath();
            pathInfo.title = getPathTitle(getDisplayPath(pathInfo.path));
            pathInfos.add(0, pathInfo);
            file = file.getParentFile();
        }
        return pathInfos;
    }

    @Override
    public String getPathTitle(String display_path) {
        return FileUtils.getNameFromPath(display_path);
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
        return StorageUtils.isPathAvailable(path);
    }

    @Override
    public boolean isGlobalMenu(int id) {
        return (R.id.MENU_OPERATION_NEW == id) ||
                (R.id.MENU_OPERATION_SHOWHIDE == id) ||
                (R.id.MENU_OPERATION_SEARCH == id);
    }

    @Override
    public FileIconHelper getIconHelper() {
        return iconHelper;
    }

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
        interactionHub.refreshView();
    }

    /**
     * Hidden files are left out unless HiddenFileSettings shows them. Returns false when the
     * folder can't be read; the list is then empty.
     */
    @Override
    public boolean refreshFileList(String path, String search, FileSortHelper sort) {
        fileList.clear();
        File[] files = new File(path).listFiles(categoryHelper.getFilter());
        if (files == null) {
            onDataChanged();
            return false;
        }
        for (File f : files) {
            if (StorageUtils.shouldShowFile(f.getPath())) {
                fileList.add(FileInfo.fromFile(f));
            }
        }
        Collections.sort(fileList, sort.getComparator());
        onDataChanged();
        return true;
    }

    @Override
    public int getFileCount() {
        return fileAdapter.getCount();
    }

    @Override
    public void onRefresh() {
        if (interactionHub != null) {
            interactionHub.onRefresh();
        }
    }
}
