/*
 * Lists one FileClearItem per row on the clean screen, inflating the given layout only when no
 * recycled row is passed in and filling its title, formatted total size and a check image chosen
 * by the item's selected flag. One flag enables every row or none, and setting it redraws the
 * list.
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
 * A row per kind of trash on the file clean screen: its title, its size and whether it is selected.
 */
public class ClearItemAdapter extends ArrayAdapter<FileClearItem> {
    private final int resource;
    /**
     * Starts true, so rows can be tapped until setItemsEnabled(false) is called.
     */
    private boolean itemsEnabled = true;

    public ClearItemAdapter(Context context, int resource, List<FileClearItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    /** Rows can't be tapped while a scan or clean runs. */
    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
        // Redraws the list so its rows pick up the new enabled state.
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // areAllItemsEnabled and isEnabled both answer from the same flag, so the list never sees
        // some rows enabled and others not.
        return itemsEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return itemsEnabled;
    }

    public int getItemCount() {
        return getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row is reused; every field below is set again, so nothing from its
            // earlier item stays.
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        FileClearItem item = getItem(position);
        ((TextView) view.findViewById(R.id.item_title)).setText(item.titleResId);
        ((TextView) view.findViewById(R.id.item_size)).setText(StorageUtils.formatSize(item.totalSize));
        ((ImageView) view.findViewById(R.id.item_checkbox)).setImageResource(item.selected
                ? R.drawable.btn_check_on_holo_light_normal : R.drawable.btn_check_off_holo_light_normal);
        return view;
    }
}
