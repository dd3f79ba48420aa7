package com.android.org.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The file list's tool bar: a support Toolbar that holds the screen's own title bar.
 */
public class MyToolBar extends Toolbar {

    /**
     * Layout inflation uses this two-argument constructor, and it is the only one.
     */
    public MyToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
