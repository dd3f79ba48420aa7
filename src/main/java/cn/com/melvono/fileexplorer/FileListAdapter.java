/*
 * Fills search result rows from FileInfo items. Each row shows the icon, set through the shared
 * FileIconHelper, the name, and the path as StorageUtils.getDisplayPath renders it rather than the
 * raw filePath.
 */
package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * A search result row: the file's icon, its name and where it is.
 */
public class FileListAdapter extends ArrayAdapter<FileInfo> {
    private int layoutId;
    private FileIconHelper iconHelper;

    public FileListAdapter(Context context, int layoutId, List<FileInfo> objects, FileIconHelper iconHelper) {
        super(context, layoutId, objects);
        this.layoutId = layoutId;
        this.iconHelper = iconHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is passed in; each field below is then set for this
        // item.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        FileInfo info = getItem(position);
        // While the helper is paused, this view is held and gets its icon on resume.
        iconHelper.setIcon(info, (ImageView) view.findViewById(R.id.file_image));
        ((TextView) view.findViewById(R.id.file_name)).setText(info.fileName);
        ((TextView) view.findViewById(R.id.file_path)).setText(
                StorageUtils.getDisplayPath(getContext(), info.filePath));
        return view;
    }
}
