package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stand-in for leanback-v17's HorizontalGridView (not served): a RecyclerView laid out as one
 * horizontal row.
 */
public class HorizontalGridView extends RecyclerView {

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }
}
