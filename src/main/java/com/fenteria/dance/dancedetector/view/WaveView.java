/*
 * Each ripple is stored only as its start time. onDraw turns elapsed time into a radius and an
 * alpha, and drops ripples older than mDuration. start runs mCreateCircle, which adds a ripple and
 * posts itself again every mDuration / 3 while mIsRunning is set. onDraw asks for another frame
 * about every 16 ms while any ripple is left.
 */
package com.fenteria.dance.dancedetector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ripples that grow from the centre to the edge while fading, a new one every third of a ripple's
 * life, from start() until stopImmediately().
 */
public class WaveView extends View {
    /**
     * The id of the item the ripples mark.
     */
    public int itemViewId;

    /**
     * The lifetime of one ripple in ms. With 2000, a new ripple starts every 666 ms, so about
     * three are on show at once.
     */
    private long mDuration = 2000;
    private Interpolator mInterpolator = new LinearInterpolator();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The start times of the ripples on show.
     */
    private final List<Long> mCircles = new ArrayList<>();
    private boolean mIsRunning;

    private final Runnable mCreateCircle = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                mCircles.add(System.currentTimeMillis());
                invalidate();
                // Reposts only while running, so stopImmediately can end the chain;
                // removeCallbacks there also drops a run that is already queued.
                postDelayed(this, mDuration / 3);
            }
        }
    };

    public WaveView(Context context) {
        super(context);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void start() {
        // Without this check, a second start would begin a second chain of mCreateCircle.
        if (!mIsRunning) {
            mIsRunning = true;
            // The first ripple appears at once rather than after the first delay.
            mCreateCircle.run();
        }
    }

    public void stopImmediately() {
        mIsRunning = false;
        removeCallbacks(mCreateCircle);
        // Ripples on show vanish at once instead of fading out.
        mCircles.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        Iterator<Long> itr = mCircles.iterator();
        while (itr.hasNext()) {
            // 0 when a ripple starts and 1 at its end. With 2000 ms, a ripple 500 ms old has
            // fraction 0.25, alpha 191 and, with the linear interpolator, a quarter of the maximum
            // radius.
            float fraction = (now - itr.next()) / (float) mDuration;
            // Removing through the iterator lets expired ripples be dropped while looping without
            // a ConcurrentModificationException.
            if (fraction >= 1f) {
                itr.remove();
                continue;
            }
            // Replaces the paint's alpha on every circle, so any alpha given with setColor is
            // overridden.
            mPaint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * mInterpolator.getInterpolation(fraction), mPaint);
        }
        if (!mCircles.isEmpty()) {
            // Redraws about 60 times a second while any ripple is left. With none left, drawing
            // stops until a new ripple calls invalidate.
            postInvalidateDelayed(16);
        }
    }
}
