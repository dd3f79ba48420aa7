package com.evrabex.appmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The app search field: shows the keyboard while it has focus.
 */
public class SearchEditText extends EditText {
    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used as a focus listener. v is ignored; the keyboard is always shown for or hidden from this
     * field.
     */
    public void handleFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus) {
            imm.showSoftInput(this, 0);
        } else {
            // Hiding goes by the window token, so it still works once focus has left this field.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Empties the field, which shows the full list again, and drops the focus.
     */
    public void reset() {
        setText("");
        clearFocus();
    }
}
