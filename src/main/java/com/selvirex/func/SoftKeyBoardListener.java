package com.selvirex.func;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes over an activity, from the change of its window's
 * visible height.
 */
public class SoftKeyBoardListener {
    // A smaller change of the visible height is a bar, not the keyboard.
    private static final int KEYBOARD_MIN_HEIGHT = 200;

    private int visibleHeight = 0;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final SoftKeyBoardListener state = new SoftKeyBoardListener();
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                int change = state.visibleHeight - height;
                if (state.visibleHeight == 0 || change == 0) {
                    state.visibleHeight = height;
                    return;
                }
                if (change > KEYBOARD_MIN_HEIGHT) {
                    listener.keyBoardShow(change);
                    state.visibleHeight = height;
                } else if (-change > KEYBOARD_MIN_HEIGHT) {
                    listener.keyBoardHide(-change);
                    state.visibleHeight = height;
                }
            }
        });
    }
}
