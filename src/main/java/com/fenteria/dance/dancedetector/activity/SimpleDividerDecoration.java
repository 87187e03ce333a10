/*
 * Gives each RecyclerView row a gap of two density-independent pixels below it and paints a
 * translucent white bar into that gap. getItemOffsets reserves the space and onDraw fills it, and
 * both read the same dividerHeight.
 */
package com.fenteria.dance.dancedetector.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the dance cards and draws a thin divider under each.
 */
public class SimpleDividerDecoration extends RecyclerView.ItemDecoration {
    private final int dividerHeight;
    private final Paint dividerPaint = new Paint();

    public SimpleDividerDecoration(Context context) {
        dividerPaint.setColor(0x66FFFFFF);
        // Two dp converted to pixels and truncated: at density 1.5 this is 3 px, and at 0.75 it is
        // 1 px.
        dividerHeight = (int) (context.getResources().getDisplayMetrics().density * 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bar starts at the child's bottom edge and is exactly as tall as the offset
            // reserved for it, so it stays inside that gap.
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + dividerHeight, dividerPaint);
        }
    }
}
