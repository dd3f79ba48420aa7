/*
 * Flattens lettered app groups into one list and renders each item as a grid cell: its title, with
 * the icon scaled to the grid icon size drawn on its left. It also serves as a SectionIndexer in
 * which a section is the character code of an item's first sort letter, so a letter bar can jump
 * to the first item under that letter.
 */
package com.evrabex.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrabex.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends BaseAdapter implements SectionIndexer {
    private List<SortableAppItem> items = new ArrayList<SortableAppItem>();
    private Context context;

    public AppGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void addGroups(List<AppGroup> groups) {
        // Appends without clearing, so calling this twice duplicates entries.
        for (int i = 0; i < groups.size(); i++) {
            // Group order is kept, so the flat list is only as sorted as the groups passed in.
            items.addAll(groups.get(i).items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortableAppItem content = items.get(position);
        GridItemViewHolder viewHolder;
        // Recycled cells reuse the holder stored in their tag instead of looking up the text view
        // again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.allapps_list_item, null);
            viewHolder = new GridItemViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridItemViewHolder) convertView.getTag();
        }
        // 设置图标大小
        viewHolder.labelView.setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(context.getResources(), scaleIcon(content.appEntry.icon)),
                null, null, null);
        viewHolder.labelView.setText(content.getTitle());
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the character code of the first sort letter; e.g. "B" gives 66.
        return items.get(position).getSortLetters().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = items.get(i).getSortLetters();
            // Upper-casing lets a section code such as 66 match items filed under "b" as well as
            // "B".
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        // -1 means no item carries that letter.
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * One factor, taken from the width, is applied to both axes, which keeps the aspect ratio;
     * e.g. a 192-pixel-wide icon with iconSize 144 scales by 0.75.
     */
    private Bitmap scaleIcon(Bitmap icon) {
        int width = icon.getWidth();
        float scale = (float) AppGridMetrics.iconSize / width;
        return AppGridMetrics.scaleBitmap(icon, scale, scale);
    }

    class GridItemViewHolder {
        final TextView labelView;

        private GridItemViewHolder(View rootView) {
            labelView = (TextView) rootView.findViewById(android.support.v4.R.id.text);
        }
    }
}
