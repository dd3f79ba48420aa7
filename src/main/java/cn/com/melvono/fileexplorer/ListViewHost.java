package cn.com.melvono.fileexplorer;

import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FileViewHost for a folder on storage: the listing is the folder's entries that pass the category
 * helper's filter, and the path shows the folders from the root down.
 */
public class ListViewHost extends FileViewHost {

    private FileViewInteractionHub interactionHub;
    private FileCategoryHelper categoryHelper;
    private FileListActivity activity;
    private ArrayList<FileInfo> fileList;

    public ListViewHost(FileListActivity activity, FileIconHelper iconHelper, FileCategoryHelper categoryHelper) {
        super(activity, iconHelper, categoryHelper);
        this.activity = activity;
        this.categoryHelper = categoryHelper;
    }

    @Override
    public void setInteractionHub(FileViewInteractionHub interactionHub) {
        super.setInteractionHub(interactionHub);
        this.interactionHub = interactionHub;
    }

    @Override
    public void setFileAdapter(ListAdapter adapter, ArrayList<FileInfo> fileNameList) {
        super.setFileAdapter(adapter, fileNameList);
        // The same list object the adapter shows, so refreshFileList fills it in place for the
        // adapter.
        fileList = fileNameList;
    }

    // The hub itself copies and moves a folder's selection; only refresh is answered here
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
        // Walks up through the parents while the path still starts with the root, and stops at
        // null above "/". For example, root /storage/emulated/0 and path
        // /storage/emulated/0/DCIM/Camera give three entries: the root, DCIM and Camera.
        while (file != null && file.getPath().startsWith(root)) {
            PathInfo pathInfo = new PathInfo();
            pathInfo.path = file.getPath();
            pathInfo.title = getPathTitle(getDisplayPath(pathInfo.path));
            // Inserting at the front makes the list read from the root down, though the walk goes
            // up.
            pathInfos.add(0, pathInfo);
            file = file.getParentFile();
        }
        return pathInfos;
    }

    @Override
    public String getPathTitle(String displayPath) {
        return FileUtils.getNameFromPath(displayPath);
    }

    @Override
    public boolean canOpenPath(String path) {
        return StorageUtils.isPathAvailable(path);
    }

    /**
     * Hidden files are left out unless HiddenFileSettings shows them. Returns false when the
     * folder can't be read; the list is then empty.
     */
    @Override
    public boolean refreshFileList(String path, String search, FileSortHelper sort) {
        // Cleared first so the shared list is also empty when the folder can't be read.
        fileList.clear();
        // listFiles gives null when the path is not a folder or can't be read.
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
        // Sorted in place after filtering, with the comparator from the caller's sort helper.
        Collections.sort(fileList, sort.getComparator());
        onDataChanged();
        return true;
    }
}
