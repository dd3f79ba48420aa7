package cn.com.melvono.fileexplorer;

import android.view.View.OnClickListener;

/**
 * One row of the home screen's entries list: a header (title, no action), a divider, or an entry
 * with a title, a summary and the click action that opens its screen.
 */
public class FileOperationItem {
    private String title;
    private String summary;
    /**
     * Only rows with an action can be pressed (FileOperationAdapter.isEnabled); a header has none.
     */
    private boolean action;
    private OnClickListener clickListener;
    private boolean divider;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean hasAction() {
        return action;
    }

    /**
     * Flag and listener are set together; an entry with a null listener still shows as pressable.
     */
    public void setAction(boolean action, OnClickListener clickListener) {
        this.action = action;
        this.clickListener = clickListener;
    }

    public OnClickListener getClickListener() {
        return clickListener;
    }

    public boolean isDivider() {
        return divider;
    }

    public void setDivider(boolean divider) {
        this.divider = divider;
    }
}
