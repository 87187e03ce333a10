package com.dyhdyh.widget.loadingbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the loadingbar library, which no registry here serves: show() puts a progress
 * indicator into the given layout and cancel() takes it out again.
 */
public class LoadingBar {
    private static final String TAG = "LoadingBar";

    public static void show(View parent) {
        ViewGroup group = (ViewGroup) parent;
        if (group.findViewWithTag(TAG) != null) {
            return;
        }
        ProgressBar bar = new ProgressBar(parent.getContext());
        bar.setTag(TAG);
        group.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void cancel(View parent) {
        ViewGroup group = (ViewGroup) parent;
        View bar = group.findViewWithTag(TAG);
        if (bar != null) {
            group.removeView(bar);
        }
    }
}
