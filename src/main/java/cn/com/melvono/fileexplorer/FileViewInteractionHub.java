/*
 * Holds the state of one file list screen: root and current folder, mode, search text and sort
 * order. It turns row taps, long presses, operation bar buttons and menu items into changes of
 * that state, then redraws through FileViewInteraction.refreshFileList. setViewInteraction must be
 * called before any refresh, tap or button, since those paths use the view without a null check;
 * only selectedCount checks for null. The selection lives in the selected flags of the view's
 * FileInfo list, and prepareSelection copies it into selectedFiles for an operation. Copy and move
 * go through FileOperationHelper's static clipboard and Paste mode, and delete and paste refresh
 * the list once their background work ends.
 */
package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Drives a FileListActivity's list through its FileViewInteraction: the folder shown, the mode,
 * row taps, the selection and its operations, the search filter, sorting and the options menu.
 */
public class FileViewInteractionHub {

    public enum Mode {
        View, Pick, Paste, Select;

        /**
         * The ordinal is the value search() sends to SearchActivity, so reordering the constants
         * changes that number.
         */
        public int getValue() {
            return ordinal();
        }
    }

    public interface ModeListener {
        void onModeChanged(Mode mode);
    }

    // The operation bar's buttons for a selection; paste and cancel are shown in Paste mode
    private static final int[] selectButtons = {
            R.id.button_operation_copy, R.id.button_operation_move, R.id.button_operation_delete,
            R.id.button_operation_share, R.id.button_operation_details
    };

    private FileListActivity activity;
    private FileViewInteraction viewInteraction;
    private ModeListener modeListener;
    /**
     * Lists open in View mode; it is changed only through setMode, which also updates the
     * operation bar and tells the listener.
     */
    private Mode mode = Mode.View;
    private FileSortHelper sortHelper = new FileSortHelper();
    // Installs the search filter, which every FileCategoryHelper shares
    private FileCategoryHelper categoryHelper;
    private String rootPath;
    private String currentPath;
    private String searchText;
    /**
     * A snapshot of the checked rows taken by prepareSelection; later taps don't change it until
     * prepareSelection runs again.
     */
    private ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();

    public FileViewInteractionHub(FileListActivity activity) {
        this.activity = activity;
        categoryHelper = new FileCategoryHelper(activity);
        // A list opens unfiltered; the filter of an earlier list is still installed.
        categoryHelper.clearCustomFilter();

        ListView listView = (ListView) activity.findViewById(R.id.file_path_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onListItemLongClick(position);
            }
        });

        // The five selection buttons, paste and cancel all share this listener, and
        // onOperationButton tells them apart by view id.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperationButton(v.getId());
            }
        };
        for (int id : selectButtons) {
            activity.findViewById(id).setOnClickListener(buttonListener);
        }
        activity.findViewById(R.id.button_operation_paste).setOnClickListener(buttonListener);
        activity.findViewById(R.id.button_operation_cancel).setOnClickListener(buttonListener);
    }

    public void setViewInteraction(FileViewInteraction viewInteraction) {
        this.viewInteraction = viewInteraction;
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        updateOperationBar();
        if (modeListener != null) {
            modeListener.onModeChanged(mode);
        }
    }

    // The operation bar shows in Select and Paste mode; details needs exactly one file
    private void updateOperationBar() {
        activity.findViewById(R.id.operation_bar).setVisibility(
                mode == Mode.Select || mode == Mode.Paste ? View.VISIBLE : View.GONE);
        for (int id : selectButtons) {
            activity.findViewById(id).setVisibility(mode == Mode.Select ? View.VISIBLE : View.GONE);
        }
        activity.findViewById(R.id.button_operation_paste).setVisibility(
                mode == Mode.Paste ? View.VISIBLE : View.GONE);
        // selectedCount gives 0 until setViewInteraction has been called, so details starts
        // disabled.
        activity.findViewById(R.id.button_operation_details).setEnabled(selectedCount() == 1);
    }

    // Sets the root and shows it
    public void setRootPath(String path) {
        rootPath = path;
        // Both fields are set, so isAtRootDir is true right after.
        currentPath = path;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setCurrentPath(String path) {
        currentPath = path;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean isAtRootDir() {
        // An exact string comparison; currentPath must have been set first, or this throws on
        // null.
        return currentPath.equals(rootPath);
    }

    // Up one folder; in Select mode back only clears the selection
    public void goBack() {
        if (mode == Mode.Select) {
            clearSelection();
        } else if (!isAtRootDir()) {
            // The parent is taken from the path string, for example "/sdcard/Download" becomes
            // "/sdcard".
            currentPath = new File(currentPath).getParent();
            refresh();
        }
    }

    public void refresh() {
        refreshView();
    }

    public void onRefresh() {
        refresh();
    }

    public void onRefreshMenu() {
        refresh();
    }

    /**
     * Lists the current folder again (a selection doesn't outlive it) and shows its place in the
     * title. The scroll place is taken before the list changes and set after.
     */
    public void refreshView() {
        if (mode == Mode.Select) {
            setMode(Mode.View);
        }
        int pos = activity.computeScrollPosition(currentPath);
        // searchText stays null until setFilter has been called.
        viewInteraction.refreshFileList(currentPath, searchText, sortHelper);
        activity.setFileListPosition(pos);

        View container = viewInteraction.getActionBarContainer();
        // The title bar may not be inflated yet; the next refresh sets it.
        TextView title = container == null ? null : (TextView) container.findViewById(R.id.title);
        if (title != null) {
            title.setText(viewInteraction.getDisplayPath(currentPath));
        }
    }

    private void onListItemClick(int position) {
        FileInfo fileInfo = viewInteraction.getFileItem(position);
        if (fileInfo == null) {
            return;
        }
        // Select mode is checked first, so tapping a folder there toggles its mark instead of
        // opening it; in Pick mode folders still open and only a file is handed back.
        if (mode == Mode.Select) {
            toggleSelection(fileInfo);
        } else if (fileInfo.isDir) {
            // When the view refuses the path, the current folder stays as it is and nothing is
            // redrawn.
            if (viewInteraction.canOpenPath(fileInfo.filePath)) {
                currentPath = fileInfo.filePath;
                refresh();
            }
        } else if (mode == Mode.Pick) {
            viewInteraction.setResultFile(fileInfo);
        } else {
            FileOpenHelper.openFile(activity, fileInfo.filePath);
        }
    }

    // A long press in View mode starts a selection with that row
    private boolean onListItemLongClick(int position) {
        FileInfo fileInfo = viewInteraction.getFileItem(position);
        // In Pick and Paste mode this returns false, leaving the long press unhandled.
        if (fileInfo == null || (mode != Mode.View && mode != Mode.Select)) {
            return false;
        }
        if (mode == Mode.View) {
            // The flag is set before setMode, so updateOperationBar already counts this row: a
            // count of 1 enables details.
            fileInfo.selected = true;
            setMode(Mode.Select);
            viewInteraction.onDataChanged();
        } else {
            toggleSelection(fileInfo);
        }
        return true;
    }

    // Unchecking the last checked row leaves Select mode
    private void toggleSelection(FileInfo fileInfo) {
        // The flag is flipped before counting, so the count includes this tap; with two rows
        // checked, unchecking one leaves 1 and enables details.
        fileInfo.selected = !fileInfo.selected;
        if (selectedCount() == 0) {
            setMode(Mode.View);
        } else {
            updateOperationBar();
        }
        viewInteraction.onDataChanged();
    }

    /**
     * Walks the view's whole list on every call, and gives 0 before a view is set.
     */
    private int selectedCount() {
        int count = 0;
        if (viewInteraction != null) {
            for (FileInfo f : viewInteraction.getFileList()) {
                if (f.selected) {
                    count++;
                }
            }
        }
        return count;
    }

    public void prepareSelection() {
        // A new list each time, so a snapshot already handed to an operation isn't changed.
        selectedFiles = new ArrayList<FileInfo>();
        for (FileInfo f : viewInteraction.getFileList()) {
            if (f.selected) {
                selectedFiles.add(f);
            }
        }
    }

    public ArrayList<FileInfo> getSelectedFiles() {
        return selectedFiles;
    }

    // A new list is made, so a list handed to the clipboard keeps its files
    public void clearSelection() {
        for (FileInfo f : viewInteraction.getFileList()) {
            f.selected = false;
        }
        selectedFiles = new ArrayList<FileInfo>();
        if (mode == Mode.Select) {
            setMode(Mode.View);
        }
        viewInteraction.onDataChanged();
    }

    /**
     * The view answers first (a category list puts copies and moves on the clipboard itself);
     * the rest work on the selection here.
     */
    private void onOperationButton(int id) {
        if (viewInteraction.onOperation(id)) {
            return;
        }
        prepareSelection();
        final ArrayList<FileInfo> files = getSelectedFiles();
        switch (id) {
            case R.id.button_operation_copy:
                FileOperationHelper.copy(files);
                // The clipboard holds its own list, so clearing the marks doesn't empty it;
                // clearSelection first returns to View, then Paste is set.
                clearSelection();
                setMode(Mode.Paste);
                break;
            case R.id.button_operation_move:
                FileOperationHelper.move(files);
                clearSelection();
                setMode(Mode.Paste);
                break;
            case R.id.button_operation_delete:
                // files was taken before the dialog opens; cancelling leaves the selection in
                // place.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.list_delete_confirm, files.size()))
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // clearSelection gives selectedFiles a new list, so the list
                                // captured for the delete keeps its files.
                                clearSelection();
                                // FileOperationHelper posts refreshRunnable to the main thread
                                // once every file has been deleted.
                                FileOperationHelper.delete(activity, files, refreshRunnable);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.id.button_operation_share:
                Intent intent = FileOpenHelper.createShareIntent(activity, files);
                // With no share intent nothing is started, but the selection is still cleared.
                if (intent != null) {
                    viewInteraction.startActivity(Intent.createChooser(intent,
                            activity.getString(R.string.list_operation_share)));
                }
                clearSelection();
                break;
            case R.id.button_operation_details:
                // Details is enabled only when exactly one row is checked, so index 0 is that
                // file.
                new FileInfoDialog(activity, files.get(0), viewInteraction.getIconHelper()).show();
                clearSelection();
                break;
            case R.id.button_operation_paste:
                // The folder shown at the time of the tap is the target. paste empties the
                // clipboard at once, and the mode returns to View before the copying ends; the
                // refresh comes afterwards.
                FileOperationHelper.paste(currentPath, refreshRunnable);
                setMode(Mode.View);
                break;
            case R.id.button_operation_cancel:
                // In Paste mode cancel drops the clipboard; otherwise it clears the checked rows.
                if (mode == Mode.Paste) {
                    FileOperationHelper.clearClipboard();
                    setMode(Mode.View);
                } else {
                    clearSelection();
                }
                break;
        }
    }

    /**
     * The onDone for delete and paste; it runs on the main thread, so refresh can touch the views.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    // Narrows the list to names holding text; category lists get it as their query's search
    public void setFilter(String text) {
        // The text is kept for every later refresh. An empty or null text removes the category
        // filter.
        searchText = text;
        if (TextUtils.isEmpty(text)) {
            categoryHelper.clearCustomFilter();
        } else {
            categoryHelper.setSearchFilter(text);
        }
        refresh();
    }

    public void setSortMethod(FileSortHelper.SortMethod method) {
        // Only records the order, which the next refresh applies; sortBy also re-sorts the list
        // shown without reading the folder again.
        sortHelper.setSortMethod(method);
    }

    public void sortBy(FileSortHelper.SortMethod method) {
        sortHelper.setSortMethod(method);
        viewInteraction.sortFiles(sortHelper);
    }

    public void toggleShowHidden() {
        HiddenFileSettings settings = HiddenFileSettings.getInstance();
        // The setting comes from HiddenFileSettings.getInstance(), not from this hub, and is
        // flipped before the list is read again.
        settings.setShowHidden(!settings.isShowHidden());
        refresh();
    }

    // Asks a name and makes the folder in the one shown; an empty name is refused
    public void createFolder() {
        final EditText nameText = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.list_new_folder)
                .setView(nameText)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameText.getText().toString();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(activity, R.string.list_new_folder_empty, Toast.LENGTH_SHORT).show();
                        } else if (FileOperationHelper.createFolder(currentPath, name)) {
                            refresh();
                        } else {
                            Toast.makeText(activity, R.string.list_new_folder_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // SearchActivity hands a chosen folder back with this mode (FileListActivity.onActivityResult)
    public void search() {
        Intent intent = new Intent(activity, SearchActivity.class);
        // The mode is sent as its ordinal under "view_mode".
        intent.putExtra("view_mode", mode.getValue());
        activity.startActivityForResult(intent, 0);
    }

    public void initMenu(Menu menu) {
        updateMenu(menu);
    }

    // In Pick mode the menu is left empty (FileListActivity.onCreateOptionsMenu)
    public void updateMenu(Menu menu) {
        MenuItem showHide = menu.findItem(R.id.MENU_OPERATION_SHOWHIDE);
        // The item can be absent from the menu, so its title is set only when it is found.
        if (showHide != null) {
            showHide.setTitle(HiddenFileSettings.getInstance().isShowHidden()
                    ? R.string.operation_hide_sys : R.string.operation_show_sys);
        }
    }

    /**
     * The global items (new folder, show hidden, search) are answered here, the others by the
     * view.
     */
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Ids that aren't global go to the view, and its answer is returned; the global ones
        // always return true.
        if (!viewInteraction.isGlobalMenu(id)) {
            return viewInteraction.onOperation(id);
        }
        switch (id) {
            case R.id.MENU_OPERATION_NEW:
                createFolder();
                break;
            case R.id.MENU_OPERATION_SHOWHIDE:
                toggleShowHidden();
                break;
            case R.id.MENU_OPERATION_SEARCH:
                search();
                break;
        }
        return true;
    }
}
