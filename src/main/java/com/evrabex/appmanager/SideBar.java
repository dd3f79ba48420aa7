/*
 * Draws the index letters as a vertical strip and turns touches on it into letter choices. Each
 * letter gets an equal slot of the view's height. setLetters swaps in a new list and clears any
 * highlight. onTouchEvent maps the finger's y to a slot and highlights it, telling the listener
 * only when the slot changes. Lifting or cancelling clears the highlight and reports nothing.
 */
package com.evrabex.appmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of the index letters present in the list, spread over its height. Touching or
 * sliding over a letter reports it once and highlights it until the finger lifts.
 */
public class SideBar extends View implements AllAppsView.ViewListener {

    public interface TouchingLetterListener {
        void onTouchingLetterChanged(String s);
    }

    private TouchingLetterListener listener;
    /**
     * Starts empty, so a draw before setLetters paints nothing and a touch finds no valid slot.
     */
    private List<String> letters = new ArrayList<String>();
    /**
     * -1 means no letter is highlighted; it also stops a slide within one slot from reporting the
     * same letter twice.
     */
    private int touchedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(AppGridMetrics.sidebarTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(TouchingLetterListener listener) {
        this.listener = listener;
    }

    public void setLetters(List<String> letters) {
        this.letters = letters;
        // Cleared because the old index could point past the end of the new list, or at a
        // different letter.
        touchedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        // For example, a height of 260 with 26 letters gives slots 10 pixels tall.
        float slot = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == touchedIndex ? Color.rgb(0x1E, 0x88, 0xE5) : Color.DKGRAY);
            paint.setFakeBoldText(i == touchedIndex);
            // ascent() is negative, so this centres the text in its slot; with slot 10, ascent -8
            // and descent 2 the baseline sits 8 below the slot top.
            float y = slot * i + (slot - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(letters.get(i), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedIndex = -1;
            invalidate();
            return true;
        }
        // Scales y to a slot, e.g. y 55 of height 260 with 26 letters gives 5.5, truncated to 5; a
        // point below the bottom gives size or more and is rejected next.
        int index = (int) (event.getY() / getHeight() * letters.size());
        if (index != touchedIndex && index >= 0 && index < letters.size()) {
            touchedIndex = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters.get(index));
            }
            invalidate();
        }
        // Returning true keeps the move events of the gesture coming to this view.
        return true;
    }
}
