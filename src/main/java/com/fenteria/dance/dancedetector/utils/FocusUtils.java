package com.fenteria.dance.dancedetector.utils;

import android.view.View;

/**
 * The TV focus cue of cards and buttons.
 */
public class FocusUtils {
    private static final float FOCUSED_SCALE = 1.1f;
    private static final int DURATION = 150;

    /**
     * Enlarges the view while it has focus and restores it when focus leaves.
     */
    public static class MyFocusChange implements View.OnFocusChangeListener {
        private final View view;

        public MyFocusChange(int position, View view) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            float scale = hasFocus ? FOCUSED_SCALE : 1f;
            view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
        }
    }
}
