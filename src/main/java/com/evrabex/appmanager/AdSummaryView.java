package com.evrabex.appmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The ad panel's summary view. The ad service is not rebuilt, so it is a plain stand-in that
 * shows nothing.
 */
public class AdSummaryView extends FrameLayout {
    /**
     * Inflated from layout through this constructor. It adds no children, so nothing is drawn.
     */
    public AdSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
