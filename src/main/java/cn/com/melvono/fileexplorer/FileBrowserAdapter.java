/*
 * Fills the file list's rows from FileInfo items. The icon is set through the shared
 * FileIconHelper, which holds it while paused. The size column shows a folder's entry count or a
 * file's formatted size. The checkbox's visibility comes from the hub's current mode, read on
 * every getView, so a mode change shows up once the list redraws its rows.
 */
package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row of a file list: icon, name, size (a folder: its number of entries) and date, and in
 * Select mode the selection mark.
 */
public class FileBrowserAdapter extends ArrayAdapter<FileInfo> {
    private LayoutInflater inflater;
    private int layoutId;
    private FileViewInteractionHub interactionHub;
    private FileIconHelper iconHelper;
    private Context context;

    public FileBrowserAdapter(Context context, int resource, ArrayList<FileInfo> objects,
                              FileViewInteractionHub hub, FileIconHelper iconHelper) {
        super(context, resource, objects);
        this.context = context;
        this.layoutId = resource;
        this.interactionHub = hub;
        this.iconHelper = iconHelper;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so each view in it is set again below and none keeps a
        // value from the file it showed before.
        View view = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
        FileInfo fileInfo = getItem(position);

        // While the icon helper is paused, this image view is only recorded and gets its icon on
        // resume.
        iconHelper.setIcon(fileInfo, (ImageView) view.findViewById(R.id.file_image));
        ((TextView) view.findViewById(R.id.file_name)).setText(fileInfo.fileName);
        ((TextView) view.findViewById(R.id.file_size)).setText(fileInfo.isDir
                ? context.getString(R.string.list_folder_count, fileInfo.count)
                : StorageUtils.formatSize(fileInfo.fileSize));
        ((TextView) view.findViewById(R.id.modified_time)).setText(
                StorageUtils.formatDateString(context, fileInfo.modifiedDate));

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.file_checkbox);
        checkBox.setVisibility(interactionHub.getMode() == FileViewInteractionHub.Mode.Select
                ? View.VISIBLE : View.GONE);
        // The checked state is set even when the box is hidden, so a recycled row never keeps the
        // mark of the file it showed before, and it shows correctly as soon as Select mode makes
        // the box visible.
        checkBox.setChecked(fileInfo.selected);
        return view;
    }
}
