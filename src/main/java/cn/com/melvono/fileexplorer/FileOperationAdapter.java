package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the home screen's entries list. Every row uses the same layout, which holds a header, a
 * divider and an entry part; only the part matching the item is visible.
 */
public class FileOperationAdapter extends ArrayAdapter<FileOperationItem> {
    private int layoutId;

    public FileOperationAdapter(Context context, int layoutId, ArrayList<FileOperationItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    /**
     * Headers and dividers are among the rows, so the list has to ask isEnabled for each one.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only entries with an action can be pressed; headers and dividers cannot.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).hasAction();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        FileOperationItem item = getItem(position);
        // A row is a header when it is neither a divider nor an entry; exactly one of the three
        // parts is visible.
        boolean isHeader = !item.isDivider() && !item.hasAction();
        TextView header = (TextView) view.findViewById(R.id.storage_item_header);
        header.setText(item.getTitle());
        header.setVisibility(isHeader ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.storage_item_divider).setVisibility(
                item.isDivider() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.storage_item_entry).setVisibility(
                item.hasAction() ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.storage_item_title)).setText(item.getTitle());
        TextView summary = (TextView) view.findViewById(R.id.storage_item_summary);
        summary.setText(item.getSummary());
        // A null or empty summary hides its line instead of leaving a blank one.
        summary.setVisibility(TextUtils.isEmpty(item.getSummary()) ? View.GONE : View.VISIBLE);
        return view;
    }
}
