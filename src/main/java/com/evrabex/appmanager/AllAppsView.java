/*
 * Shows the installed-app list and a search field, with a floating ad icon and an ad panel. The
 * constructor asks the shared AllAppsManager to load apps; after inflation the manager's list is
 * wrapped in an adapter, and that adapter and the sidebar are handed back to the manager. Each
 * text change filters the manager's list by title or pinyin and refreshes the adapter. Search
 * focus runs a 500 ms animation that shrinks the action bar and the content top margin while
 * widening the search field, and losing focus runs it in reverse. A Handler links the ad icon
 * animations: a fade scales the three icon views, then a repeating bounce leads into a rotation,
 * and none starts while another is flagged as running.
 */
package com.evrabex.appmanager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrabex.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class AllAppsView extends FrameLayout {

    private Context context;
    private View appLayout;
    public View contentRoot;
    private SideBar sideBar;
    private MyRecyclerView listView;//显示所有app
    private View recentRoot;
    private SearchEditText searchInput;
    private ImageView adsIconContainer1;
    private ImageView adsIconContainer2;
    private ImageView adsIcon;
    private AppListAdapter adapter;

    /**
     * Interface with no methods; the sidebar is stored through it in sideBarListener, so SideBar
     * has to implement it.
     */
    public interface ViewListener {
    }

    private ViewListener sideBarListener;

    private boolean appsLoaded = false;
    private boolean searchFocused = false;
    private View actionBarContainer;
    private View cancelSearch;
    /**
     * Both values are captured when search expands and reused by collapseSearch to animate back;
     * actionBarHeight stays 0 until the first expand, and collapseSearch checks for that.
     */
    private int actionBarHeight;
    private int contentTopMargin;
    private ValueAnimator bounceAnimator;
    private ValueAnimator rotateAnimator;
    /**
     * The icon's rotation as laid out, recorded before any spin so every spin can be put back to
     * it.
     */
    private float adsIconRotation;


    /**
     * Each flag is set in its animator's onAnimationStart and cleared in onAnimationEnd; together
     * they make up isAnimating, which keeps the fade, bounce and rotation from overlapping.
     */
    private boolean iconsAnimating = false;
    private boolean rotationAnimating = false;
    private boolean fadeAnimating = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the view.
     * Message 0 bounces the icons and reposts itself every 1500 ms, so it repeats until message 0
     * is removed. Message 1 fades the icons in when arg1 is 1 and out otherwise.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                bounceIcons();
                sendEmptyMessageDelayed(0, 1500);
            } else if (msg.what == 1) {
                boolean visible = msg.arg1 == 1;
                animateAdsIcons(visible);
            }
        }
    };

    private View appContainer;
    private View adRoot;
    private AdSummaryView adSummary;
    private Button adActionButton;
    private View adCloseButton;
    private TextView adBodyText;

    private boolean adShown = false;
    private List<View> recentViews = new ArrayList<View>();

    public AllAppsView(Context context) {
        this(context, null);
    }

    public AllAppsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // The load is requested at construction, before onFinishInflate reads getAppList for the
        // adapter.
        AllAppsManager.getInstance().loadApps();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        appLayout = findViewById(R.id.all_app_layout);
        contentRoot = findViewById(R.id.all_app_content_root);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBarListener = sideBar;
        sideBar.setOnTouchingLetterChangedListener(new SideBar.TouchingLetterListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
            }
        });
        listView = (MyRecyclerView) findViewById(R.id.all_app_listview);
        recentRoot = findViewById(R.id.recent_root);
        recentRoot.setVisibility(View.GONE);
        // The adapter starts on the manager's current list; lines below register it and the
        // sidebar with the manager so the manager can update them.
        adapter = new AppListAdapter(context, AllAppsManager.getInstance().getAppList());
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        listView.setAdapter(adapter);
        AllAppsManager.getInstance().setAdapter(adapter);
        AllAppsManager.getInstance().setSideBar(sideBar);
        searchInput = (SearchEditText) findViewById(R.id.app_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText("") also triggers this, so clearing the field shows the full list again.
                filterApps(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        adsIconContainer1 = (ImageView) findViewById(R.id.all_apps_ads_icon_container1);
        adsIconContainer2 = (ImageView) findViewById(R.id.all_apps_ads_icon_container2);
        adsIconContainer2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdsClick();
            }
        });
        adsIcon = (ImageView) findViewById(R.id.all_apps_ads_icon);


        // Read before any rotate animation changes it.
        adsIconRotation = adsIcon.getRotation();
        adsIconContainer1.setScaleType(ImageView.ScaleType.CENTER);
        // The icons start at scale 0, so they are invisible until a fade-in grows them.
        setAdsIconViewsScale(0);
        initAds();

        // On gaining focus, the input handles the change first and the bar then expands. On losing
        // focus, the bar collapses at once, but the input's own handling waits 500 ms, which
        // matches the length of the collapse animation.
        searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (searchInput != null) {
                    searchFocused = hasFocus;
                    if (hasFocus) {
                        searchInput.handleFocusChange(v, hasFocus);
                        expandSearch();
                    } else {
                        collapseSearch();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (searchInput != null) {
                                    searchInput.handleFocusChange(v, hasFocus);
                                }
                            }
                        }, 500);
                    }
                }
            }
        });
        actionBarContainer = findViewById(R.id.action_bar_container);
        cancelSearch = findViewById(R.id.cancel_search);
        // Clearing the text restores the full list through the watcher, and dropping focus then
        // starts the collapse.
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchInput != null) {
                    searchInput.setText("");
                    searchInput.clearFocus();
                }
            }
        });
    }

    /**
     * Returns false when it used the back press to clear and unfocus search; returns true when the
     * caller should do a normal back.
     */
    public boolean handleBack() {
        if (searchFocused) {
            if (searchInput != null) {
                searchInput.setText("");
                searchInput.clearFocus();
            }
            return false;
        } else {
            return true;
        }
    }

    private void expandSearch() {
        // Both sizes come from the current layout at the moment focus arrives. The animation then
        // drives them toward 0: with a 120 px bar, height is 60 px at value 0.5 and 0 px at value
        // 1.
        actionBarHeight = actionBarContainer.getHeight();
        LayoutParams flp = (FrameLayout.LayoutParams) contentRoot.getLayoutParams();
        contentTopMargin = flp.topMargin;

        ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(500);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (actionBarContainer != null && contentRoot != null) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) actionBarContainer.getLayoutParams();
                    flp.height = (int) (actionBarHeight * (1 - value));
                    actionBarContainer.setLayoutParams(flp);

                    FrameLayout.LayoutParams flp2 = (FrameLayout.LayoutParams) contentRoot.getLayoutParams();
                    flp2.topMargin = (int) (contentTopMargin * (1 - value));
                    contentRoot.setLayoutParams(flp2);
                }

                if (searchInput != null && cancelSearch != null) {
                    LinearLayout.LayoutParams llpE = (LinearLayout.LayoutParams) searchInput.getLayoutParams();
                    // The two weights always add up to 4.5: search goes from 0 to 1 as cancel goes
                    // from 4.5 to 3.5.
                    llpE.weight = value;
                    searchInput.setLayoutParams(llpE);

                    LinearLayout.LayoutParams llpC = (LinearLayout.LayoutParams) cancelSearch.getLayoutParams();
                    llpC.weight = 4.5f - value;
                    cancelSearch.setLayoutParams(llpC);
                }

            }
        });
        a.start();
    }

    private void collapseSearch() {
        // A height of 0 means search has never expanded, so there is nothing to restore.
        if (actionBarHeight == 0) {
            return;
        }
        // Runs from 1 down to 0 with the same formulas as expandSearch, so the height grows back
        // from 0 to the saved actionBarHeight and the weights return to 0 and 4.5.
        ValueAnimator a = ValueAnimator.ofFloat(1, 0);
        a.setDuration(500);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (actionBarContainer != null) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) actionBarContainer.getLayoutParams();
                    flp.height = (int) (actionBarHeight * (1 - value));
                    actionBarContainer.setLayoutParams(flp);

                    FrameLayout.LayoutParams flp2 = (FrameLayout.LayoutParams) contentRoot.getLayoutParams();
                    flp2.topMargin = (int) (contentTopMargin * (1 - value));
                    contentRoot.setLayoutParams(flp2);
                }

                if (searchInput != null && cancelSearch != null) {
                    LinearLayout.LayoutParams llpE = (LinearLayout.LayoutParams) searchInput.getLayoutParams();
                    llpE.weight = value;
                    searchInput.setLayoutParams(llpE);

                    LinearLayout.LayoutParams llpC = (LinearLayout.LayoutParams) cancelSearch.getLayoutParams();
                    llpC.weight = 4.5f - value;
                    cancelSearch.setLayoutParams(llpC);
                }

            }
        });
        a.start();
    }

    /**
     * Applies one scale to both axes of all three icon views.
     */
    private void setAdsIconViewsScale(float scale) {
        adsIconContainer1.setScaleX(scale);
        adsIconContainer1.setScaleY(scale);

        adsIconContainer2.setScaleX(scale);
        adsIconContainer2.setScaleY(scale);

        adsIcon.setScaleX(scale);
        adsIcon.setScaleY(scale);
    }

    /**
     * Returns early when the gate refuses or another icon animation is flagged, then drops the
     * queued bounce message. The icons snap to their start scale (0 to show, 1 to hide) and are
     * made visible, so a shrink can be seen too. Over 300 ms they are scaled, and hiding uses the
     * same 0-to-1 value inverted.
     */
    private void animateAdsIcons(final boolean visible) {
        if (!canAnimateAdsIcons()) {
            return;
        }

        if (isAnimating()) {
            return;
        }

        handler.removeMessages(0);


        if (visible) {
            setAdsIconViewsScale(0);
        } else {
            setAdsIconViewsScale(1);
        }
        adsIconContainer1.setVisibility(View.VISIBLE);
        adsIconContainer2.setVisibility(View.VISIBLE);
        adsIcon.setVisibility(View.VISIBLE);
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
        fadeAnim.setDuration(300);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (!visible) {
                    value = 1 - value;
                }
                adsIconContainer1.setScaleX(value);
                adsIconContainer1.setScaleY(value);

                adsIconContainer2.setScaleX(value);
                adsIconContainer2.setScaleY(value);

                adsIcon.setScaleX(value);
                adsIcon.setScaleY(value);
            }
        });
        fadeAnim.addListener(new Animator.AnimatorListener() {


            @Override
            public void onAnimationStart(Animator animation) {
                fadeAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to the exact end scale and clears the fade flag before the follow-up steps
                // below.
                if (visible) {
                    setAdsIconViewsScale(1.f);
                } else {
                    setAdsIconViewsScale(0.f);
                }
                fadeAnimating = false;

                adsIconContainer1.setVisibility(visible ? View.VISIBLE : View.GONE);
                adsIconContainer2.setVisibility(visible ? View.VISIBLE : View.GONE);
                adsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
                // After showing, the bounce loop begins in 1000 ms. After hiding, a show request
                // (what 1, arg1 1) is queued for 500 ms later, so a hide is followed by a fade
                // back in. Each branch removes pending messages first, so only one loop or request
                // is queued.
                if (visible) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = 1;
                    handler.sendMessageDelayed(msg, 500);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        fadeAnim.start();
    }

    /**
     * Skipped while any icon animation runs, so a message 0 that arrives mid-rotation just waits
     * for the next 1500 ms tick.
     */
    private void bounceIcons() {
        if (isAnimating()) {
            return;
        }

        final float maxTranslationY = 4 * AppGridMetrics.density;
        bounceAnimator = ValueAnimator.ofFloat(0, 2.f);
        bounceAnimator.setDuration(300);
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // v(2 - v) over 0..2 is 0 at the start, peaks at 1 when v is 1, and returns to 0.
                // With density 2 the icons move down at most 8 px and come back.
                value = -value * value + 2 * value;
                float translationY = value * maxTranslationY;
                adsIconContainer1.setTranslationY(translationY);
                adsIconContainer2.setTranslationY(translationY);
                adsIcon.setTranslationY(translationY);
            }
        });

        bounceAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                iconsAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag is cleared before rotateAdsIcon is called, because that method's
                // isAnimating check would otherwise stop the rotation.
                iconsAnimating = false;
                rotateAdsIcon();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        bounceAnimator.start();
    }

    /**
     * Uses the same v(2 - v) curve, scaled by -30 dp, so the icon rises up to 30 dp and drops back
     * over 1200 ms. Rotation adds 180 * v degrees: a half turn at the top and a full turn when v
     * reaches 2.
     */
    private void rotateAdsIcon() {
        if (isAnimating()) {
            return;
        }
        final float maxTranslationY = -30 * AppGridMetrics.density;
        rotateAnimator = ValueAnimator.ofFloat(0, 2.f);
        rotateAnimator.setDuration(1200);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float translationY = (-value * value + 2 * value) * maxTranslationY;
                adsIcon.setTranslationY(translationY);
                float rotation = adsIconRotation + .5f * value * 360;
                adsIcon.setRotation(rotation);// rotation

            }
        });
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                rotationAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rotationAnimating = false;

                // The animation ends at base plus 360 degrees, so rotation is reset to the
                // recorded base value, and any queued fade request is dropped.
                adsIcon.setRotation(adsIconRotation);
                handler.removeMessages(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                adsIcon.setRotation(adsIconRotation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        rotateAnimator.start();
    }

    /**
     * animateAdsIcons checks this first; while it returns false, that method returns before
     * touching any view.
     */
    private boolean canAnimateAdsIcons() {
        return false;
    }

    /**
     * True while any one of the fade, bounce or rotate animators is running.
     */
    private boolean isAnimating() {
        return iconsAnimating || rotationAnimating || fadeAnimating;
    }

    /**
     * Empty text shows the manager's full list object itself. Otherwise the list is rebuilt from
     * the full list on every change. An item is kept if its name contains the text as typed
     * (case-sensitive) or its pinyin contains it ignoring case.
     */
    private void filterApps(String filterStr) {
        List<SortableAppItem> filterDataList = new ArrayList<SortableAppItem>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = AllAppsManager.getInstance().getAppList();
        } else {
            for (SortableAppItem info : AllAppsManager.getInstance().getAppList()) {
                String column = info.getTitle();
                // Pinyin conversion runs for every item on every keystroke, and only the pinyin
                // side is compared in lowercase.
                if (column.indexOf(filterStr) != -1
                        || PinyinConverter.getInstance().toPinyin(column).toLowerCase()
                        .contains(filterStr.toLowerCase())) {
                    filterDataList.add(info);
                }
            }
        }
        // The adapter is given either a new filtered list or the manager's own list, and then
        // redraws every row.
        adapter.setAppInfos(filterDataList);
        adapter.notifyDataSetChanged();
    }

    private void initAds() {
        appContainer = findViewById(R.id.all_app_container);
        adRoot = findViewById(R.id.appapps_ad_root);
        // A click listener makes the panel clickable, so taps on it are used up here and do not
        // reach the views behind it.
        adRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        adSummary = (AdSummaryView) findViewById(R.id.ad_summary_root);

        adActionButton = (Button) findViewById(R.id.all_apps_ads_action);
        adCloseButton = findViewById(R.id.all_apps_ads_close);
        adCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAdsPanel();
            }
        });
        adBodyText = (TextView) findViewById(R.id.all_apps_ads_ad_body);

    }

    private void onAdsClick() {
    }

    /**
     * Only visibility is restored here; the icons keep whatever scale they had, which is 0 unless
     * a fade-in has already grown them.
     */
    public void hideAdsPanel() {
        adShown = false;
        adRoot.setVisibility(View.GONE);
        appContainer.setVisibility(View.VISIBLE);
        adsIconContainer1.setVisibility(View.VISIBLE);
        adsIconContainer2.setVisibility(View.VISIBLE);
        adsIcon.setVisibility(View.VISIBLE);
    }



    /**
     * Clears the singleton's references so it does not keep this view's adapter and sidebar after
     * the activity is gone.
     */
    public void releaseAdapter() {
        AllAppsManager.getInstance().setAdapter(null);
        AllAppsManager.getInstance().setSideBar(null);
        adapter = null;
    }

    /**
     * The activity calls this from onStop; it does nothing before the search view is found.
     */
    public void resetSearch() {
        if (searchInput != null) {
            searchInput.reset();
        }
    }

}
