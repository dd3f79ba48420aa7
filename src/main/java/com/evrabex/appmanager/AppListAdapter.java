/*
 * Binds a list of app items to RecyclerView rows that show an icon, a title, a promotion label and
 * action buttons. Each bind stores the row's position in the views' tags. The click listeners are
 * set once per holder and read those tags at click time, so a recycled holder always acts on the
 * app it currently shows. The permission and clear-data actions call AppOperations and then ask
 * AllAppsManager to refresh that package.
 */
package com.evrabex.appmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrabex.filemanager.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private List<SortableAppItem> appInfos;
    private Context context;

    public AppListAdapter(Context context, List<SortableAppItem> appInfos) {
        this.appInfos = appInfos;
        this.context = context;
    }

    /**
     * 设置数据源
     */
    public void setAppInfos(List<SortableAppItem> appInfos) {
        // Only swaps the list reference; rows change once the caller notifies the adapter.
        this.appInfos = appInfos;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createAppViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(AppViewHolder appViewHolder, int i) {
        bindAppViewHolder(appViewHolder, i);
    }

    /**
     * Inflates against the parent with attachToRoot false, so the layout params come from the
     * parent and RecyclerView attaches the view itself.
     */
    public AppViewHolder createAppViewHolder(ViewGroup viewGroup, int i) {
        return new AppViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.allapps_list_item, viewGroup, false));
    }

    public void bindAppViewHolder(AppViewHolder appViewHolder, int i) {
        try {
            appViewHolder.iconView.setImageBitmap(appInfos.get(i).appEntry.icon);
            appViewHolder.nameView.setText(appInfos.get(i).getTitle());
            // Every tag gets the same position, so the listeners below can read the appItemLayout
            // tag or the uninstallButton tag interchangeably.
            appViewHolder.appItemLayout.setTag(i);
            appViewHolder.iconView.setTag(i);
            appViewHolder.nameView.setTag(i);
            appViewHolder.uninstallButton.setTag(i);
            // The same button reads as open for system apps and as uninstall otherwise; its
            // listener branches on the same flag.
            appViewHolder.uninstallButton.setText(appInfos.get(i).appEntry.isSystemApp ? context.getString(R.string.open_app) : context.getString(R.string.uninstall_app));
            appViewHolder.clearButton.setTag(i);
            // Hands over the label view and the clear button; the entry tags the label view so
            // that a late-arriving label updates only this row.
            appInfos.get(i).appEntry.bindLabelViews(appViewHolder.promoteView, appViewHolder.clearButton);
        } catch (Throwable e) {

        }
    }

    @Override
    public int getItemCount() {
        return appInfos.size();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout appItemLayout;
        final View authorityButton;
        final ImageView iconView;
        final TextView nameView, uninstallButton, clearButton, promoteView;

        private AppViewHolder(View rootView) {
            super(rootView);
            appItemLayout = (FrameLayout) rootView.findViewById(R.id.app_item_app);
            appItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position comes from the tag at click time rather than at creation;
                        // launchApp starts the app and records the click.
                        SortableAppItem sortAppInfo = appInfos.get((Integer) appItemLayout.getTag());
                        sortAppInfo.launchApp();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            authorityButton = rootView.findViewById(R.id.authority_manager);
            authorityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Takes the position from the uninstall button's tag, which bind sets to
                        // the same index.
                        String packageName = appInfos.get((Integer) uninstallButton.getTag()).appEntry.componentName.getPackageName();
                        AppOperations.openPermissionManager(context, packageName);
                        AllAppsManager.getInstance().refreshApp(packageName);
                    } catch (Throwable e) {

                    }
                }
            });
            iconView = (ImageView) rootView.findViewById(R.id.item_image);
            nameView = (TextView) rootView.findViewById(R.id.item_name);
            uninstallButton = (TextView) rootView.findViewById(R.id.button_uninstall);
            promoteView = (TextView) rootView.findViewById(R.id.item_promote);
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // System apps are launched instead of being passed to uninstall.
                        if (appInfos.get((Integer) uninstallButton.getTag()).appEntry.isSystemApp) {
                            SortableAppItem sortAppInfo = appInfos.get((Integer) appItemLayout.getTag());
                            sortAppInfo.launchApp();
                        } else {
                            AppOperations.uninstall(context, appInfos.get((Integer) uninstallButton.getTag()).appEntry.componentName.getPackageName());
                        }
                    } catch (Throwable e) {

                    }
                }
            });
            clearButton = (TextView) rootView.findViewById(R.id.button_clear);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String packageName = appInfos.get((Integer) uninstallButton.getTag()).appEntry.componentName.getPackageName();
                        AppOperations.clearData(context, packageName);
                        // The refresh targets the same package just cleared.
                        AllAppsManager.getInstance().refreshApp(packageName);
                    } catch (Throwable e) {

                    }
                }
            });
        }
    }
}
