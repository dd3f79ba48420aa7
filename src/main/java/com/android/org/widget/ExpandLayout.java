/*
 * A bar with sort, search and more buttons; sort and more each open a container whose height is
 * animated, and at most one container is tracked as open at a time. The constructor reads the
 * saved sort choice and hidden-files flag from the "file_state" preferences. After inflation,
 * onFinishInflate finds the views, highlights the saved sort option and sets the ready flag.
 * setFileViewInteractionHub pushes the sort method and hidden flag out, and later clicks go to the
 * hub. The hub's mode then enables or greys out all three buttons through onModeChanged.
 */
package com.android.org.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melvono.fileexplorer.FileSortHelper;
import cn.com.melvono.fileexplorer.FileViewInteractionHub;
import cn.com.melvono.fileexplorer.HiddenFileSettings;

import com.evrabex.filemanager.R;

public class ExpandLayout extends LinearLayout {

    private Context context;
    private SharedPreferences prefs;

    private LinearLayout sortLayout;
    private LinearLayout sortContainer;
    /**
     * Pixel height the sort container grows to when it opens.
     */
    private int sortContainerHeight;

    private LinearLayout searchLayout;

    /**
     * The sort option currently shown highlighted; it is replaced on each sort click.
     */
    private TextView sortButton;
    // more menu
    private LinearLayout moreLayout;
    private LinearLayout moreContainer;
    private int moreContainerHeight;
    private TextView hideSysButton;

    private FileViewInteractionHub interactionHub;
    private FileSortHelper.SortMethod sortMethod = FileSortHelper.SortMethod.date;
    private boolean showHidden;

    /**
     * Set only at the end of onFinishInflate; setEnable does nothing until then, because the
     * button views are still null.
     */
    private boolean ready = false;
    /**
     * These four fields describe the open menu, so that opening another menu, searching or a mode
     * change can collapse it with the same arguments.
     */
    private int expandedIconRes;
    private View expandedView;
    private int expandedHeight;
    private ViewGroup expandedParent;

    /**
     * Preferences load here, before inflation finishes, so onFinishInflate already knows which
     * sort option to highlight.
     */
    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadPreferences(context);
    }

    public ExpandLayout(Context context) {
        this(context, null);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadPreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("file_state", Context.MODE_PRIVATE);
        // The sort choice is stored as the menu label text, not as an enum name. A stored value
        // that matches none of the four labels leaves the field at its default, date.
        String sort = prefs.getString("sort_type",
                this.context.getString(R.string.menu_item_sort_date));
        if (sort.equals(this.context.getString(R.string.menu_item_sort_date))) {
            sortMethod = FileSortHelper.SortMethod.date;
        } else if (sort.equals(this.context.getString(R.string.menu_item_sort_name))) {
            sortMethod = FileSortHelper.SortMethod.name;
        } else if (sort.equals(this.context.getString(R.string.menu_item_sort_type))) {
            sortMethod = FileSortHelper.SortMethod.type;
        } else if (sort.equals(this.context.getString(R.string.menu_item_sort_size))) {
            sortMethod = FileSortHelper.SortMethod.size;
        }
        showHidden = prefs.getBoolean("show_hidden", false);
    }

    /**
     * The new sortButton is tinted here after onSortItemClick has already untinted the old one;
     * commit writes the value synchronously.
     */
    private void saveSortType(String sort) {
        tintTextView(sortButton, true);

        if (prefs != null) {
            prefs.edit().putString(
                    "sort_type", sort
            ).commit();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sortContainerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.sort_menu_container);
        sortLayout = (LinearLayout) findViewById(R.id.operation_sort);
        sortLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapse sets GONE only when its animation ends. So when the sort menu itself is
                // open, it is still VISIBLE on the second call below, and a click collapses it
                // instead of reopening it.
                if (expandedView != null) {
                    toggleExpand(expandedParent, expandedIconRes, expandedView, expandedHeight);
                }
                toggleExpand(sortLayout, R.drawable.ic_sort_black_24dp, sortContainer, sortContainerHeight);
            }
        });
        sortContainer = (LinearLayout) findViewById(R.id.expand_sort_container);
        // Highlights the button that matches the loaded sort method; exactly one branch applies.
        if (sortMethod == FileSortHelper.SortMethod.date) {
            sortButton = (TextView) findViewById(R.id.menu_item_sort_date_button);
            tintTextView(sortButton, true);
        } else if(sortMethod == FileSortHelper.SortMethod.name) {
            sortButton = (TextView) findViewById(R.id.menu_item_sort_name_button);
            tintTextView(sortButton, true);
        } else if(sortMethod == FileSortHelper.SortMethod.size) {
            sortButton = (TextView) findViewById(R.id.menu_item_sort_size_button);
            tintTextView(sortButton, true);
        } else if(sortMethod == FileSortHelper.SortMethod.type) {
            sortButton = (TextView) findViewById(R.id.menu_item_sort_type_button);
            tintTextView(sortButton, true);
        }

        // Both helpers must run before ready is set, since setEnable reads the layouts they find.
        initMoreMenu();
        initSearchButton();

        ready = true;
        // A hub attached before inflation had its mode ignored while ready was false, so that mode
        // is applied again now.
        if (interactionHub != null) {
            onModeChanged(interactionHub.getMode());
        }

    }

    private void initMoreMenu() {
        moreContainerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.more_menu_container);

        moreLayout = (LinearLayout) findViewById(R.id.operation_more);
        moreContainer = (LinearLayout) findViewById(R.id.expand_more_container);
        moreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandedView != null) {
                    toggleExpand(expandedParent, expandedIconRes, expandedView, expandedHeight);
                }
                toggleExpand(moreLayout, R.drawable.ic_more_horiz_black_24dp, moreContainer, moreContainerHeight);
            }
        });
        hideSysButton = (TextView) findViewById(R.id.operation_hide_sys_button);

        // The label names the action a tap will take: when hidden files are shown, it offers to
        // hide them.
        if (showHidden) {
            hideSysButton.setText(R.string.operation_hide_sys);
        } else {
            hideSysButton.setText(R.string.operation_show_sys);
        }
    }

    private void initSearchButton() {
        searchLayout = (LinearLayout) findViewById(R.id.operation_search);
        searchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandedView != null) {
                    toggleExpand(expandedParent, expandedIconRes, expandedView, expandedHeight);
                }
                if (interactionHub != null) {
                    interactionHub.search();
                }
            }
        });
    }

    private void setShowHidden(boolean show) {
        // It writes only when the value changes, so repeated equal results leave the label and
        // preferences as they are.
        if (showHidden != show) {
            showHidden = show;
            if (showHidden) {
                hideSysButton.setText(R.string.operation_hide_sys);
            } else {
                hideSysButton.setText(R.string.operation_show_sys);
            }
            if (prefs != null) {
                prefs.edit().putBoolean("show_hidden", showHidden).commit();
            }
        }
    }

    private void tintTextView(TextView textView, boolean highlighted) {
        if (textView != null) {
            if(highlighted) {
                textView.setTextColor(context.getResources().getColor(R.color.title_background));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.svg_black));
            }
        }
    }

    public void setFileViewInteractionHub(FileViewInteractionHub hub) {
        // The persisted flag goes into the shared HiddenFileSettings before the hub is stored, so
        // the hub can see it from the start.
        HiddenFileSettings.getInstance().setShowHidden(showHidden);

        interactionHub = hub;
        if (interactionHub != null) {
            interactionHub.setSortMethod(sortMethod);
            onModeChanged(interactionHub.getMode());
        }
    }

    /**
     * Visibility decides the direction. Opening records the menu's parent, icon, view and height;
     * closing clears everything except expandedHeight, and isExpanded relies on expandedView
     * alone.
     */
    public void toggleExpand(ViewGroup parent, int iconRes, View view, int height) {
        if (view.getVisibility() == View.VISIBLE) {
            tintChildren(parent, iconRes, context.getResources().getColor(R.color.svg_black));
            collapseView(view);
            expandedView = null;
            expandedParent = null;
            expandedIconRes = 0;
        } else {
            expandedIconRes = iconRes;
            expandedView = view;
            expandedParent = parent;
            expandedHeight = height;
            tintChildren(parent, iconRes, context.getResources().getColor(R.color.title_background));
            expandView(view, height);
        }
    }

    /**
     * Only direct children are tinted: an ImageView has its icon reloaded and tinted, and a
     * TextView has its text colour set.
     */
    private void tintChildren(ViewGroup parent, int iconRes, int color) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                setIconTint((ImageView) child, iconRes, color);
            } else  if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    private void expandView(final View v, int height) {
        // The view is made visible before the height animates up from 0, so the growth can be
        // seen.
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = animateHeight(v, 0, height);
        animator.start();
    }

    private void collapseView(final View view) {
        // The collapse starts from the current height, not the stored one, so an expand cut short
        // shrinks from where it stopped.
        int height = view.getHeight();
        ValueAnimator animator = animateHeight(view, height, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private ValueAnimator animateHeight(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated value into the layout height and reapplies the
                // params, which triggers a new layout pass.
                int height = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = height;
                v.setLayoutParams(lp);
            }
        });

        return animator;
    }

    /**
     * The icon is loaded and set untinted, then a copy made through its constant state is mutated
     * and tinted. This keeps the tint off other uses of the same resource. Any error is swallowed,
     * which leaves whichever image was set last.
     */
    public void setIconTint(ImageView icon, int res, int color) {
        try {
            Drawable iconDrawable = AppCompatDrawableManager.get().getDrawable(context, res);
            icon.setImageDrawable(iconDrawable);

            Drawable.ConstantState state = iconDrawable.getConstantState();
            Drawable drawable = state == null ? iconDrawable : state.newDrawable();
            drawable = DrawableCompat.wrap(drawable).mutate();
            drawable.setBounds(0,0,iconDrawable.getIntrinsicWidth(),iconDrawable.getIntrinsicHeight());
            DrawableCompat.setTint(drawable, color);
            icon.setImageDrawable(drawable);

        } catch (Throwable e) {
            // do nothing.
        }

    }

    /**
     * Untints the previous choice unless the same button was tapped, then records v as the choice.
     * interactionHub must already be set, because it is called without a null check. The sort menu
     * closes at the end.
     */
    public void onSortItemClick(View v) {
        if (v != sortButton) {
            tintTextView(sortButton, false);
        }
        sortButton = (TextView) v;

        switch (v.getId()) {
            case R.id.menu_item_sort_name_button:
                interactionHub.sortBy(FileSortHelper.SortMethod.name);
                sortMethod = FileSortHelper.SortMethod.name;
                // Saves the label text that loadPreferences compares against when it restores the
                // choice.
                saveSortType(context.getString(R.string.menu_item_sort_name));
                break;
            case R.id.menu_item_sort_size_button:
                interactionHub.sortBy(FileSortHelper.SortMethod.size);
                sortMethod = FileSortHelper.SortMethod.size;
                saveSortType(context.getString(R.string.menu_item_sort_size));
                break;
            case R.id.menu_item_sort_date_button:
                interactionHub.sortBy(FileSortHelper.SortMethod.date);
                sortMethod = FileSortHelper.SortMethod.date;
                saveSortType(context.getString(R.string.menu_item_sort_date));
                break;
            case R.id.menu_item_sort_type_button:
                interactionHub.sortBy(FileSortHelper.SortMethod.type);
                sortMethod = FileSortHelper.SortMethod.type;
                saveSortType(context.getString(R.string.menu_item_sort_type));
                break;
        }
        toggleExpand(sortLayout, R.drawable.ic_sort_black_24dp, sortContainer, sortContainerHeight);
    }

    public boolean isExpanded() {
        return expandedView != null;
    }

    // collapses the currently expanded menu, if any
    public void collapseExpanded() {
        if (expandedView != null) {
            toggleExpand(expandedParent, expandedIconRes, expandedView, expandedHeight);
        }
    }

    public void onMoreItemClick(View v) {
        switch (v.getId()) {
            case R.id.new_folder_name_button:
                // createFolder runs 300 ms later, after the collapse below has begun. The hub is
                // checked again when that delayed code runs.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (interactionHub != null) {
                            interactionHub.createFolder();
                        }
                    }
                }, 300);
                break;
            case R.id.operation_refresh_button:
                interactionHub.refresh();
                break;
            case R.id.operation_hide_sys_button:
                // The hub flips the setting, and the result is read back from HiddenFileSettings
                // to update the label and the saved flag.
                interactionHub.toggleShowHidden();
                setShowHidden(HiddenFileSettings.getInstance().isShowHidden());
                break;
            default:
                break;
        }
        // The more menu closes after every item, including ids that match no case.
        toggleExpand(moreLayout, R.drawable.ic_more_horiz_black_24dp, moreContainer, moreContainerHeight);
    }

    public void onModeChanged(FileViewInteractionHub.Mode mode) {
        // Select and Paste disable the buttons; every other mode enables them.
        if (mode == FileViewInteractionHub.Mode.Select || mode == FileViewInteractionHub.Mode.Paste) {
            setEnable(false);
        } else {
            setEnable(true);
        }
    }

    private void setEnable(boolean enable) {
        if (ready) {
            // Any open menu collapses first, so no container stays open while its button is greyed
            // out or re-enabled.
            collapseExpanded();
            if (!enable) {
                sortLayout.setClickable(false);
                // Disabled buttons stop taking clicks and show their icon and text in gray.
                tintChildren(sortLayout, R.drawable.ic_sort_black_24dp, context.getResources().getColor(R.color.gray));
                searchLayout.setClickable(false);
                tintChildren(searchLayout, R.drawable.ic_search_black_24dp, context.getResources().getColor(R.color.gray));
                moreLayout.setClickable(false);
                tintChildren(moreLayout, R.drawable.ic_more_horiz_black_24dp, context.getResources().getColor(R.color.gray));
            } else {
                sortLayout.setClickable(true);
                // Enabled buttons go back to the normal colour; the icons are reloaded because
                // tintChildren sets them again.
                tintChildren(sortLayout, R.drawable.ic_sort_black_24dp, context.getResources().getColor(R.color.svg_black));
                searchLayout.setClickable(true);
                tintChildren(searchLayout, R.drawable.ic_search_black_24dp, context.getResources().getColor(R.color.svg_black));
                moreLayout.setClickable(true);
                tintChildren(moreLayout, R.drawable.ic_more_horiz_black_24dp, context.getResources().getColor(R.color.svg_black));
            }
        }

    }
}
