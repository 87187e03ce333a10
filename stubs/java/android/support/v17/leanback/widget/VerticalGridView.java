package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stand-in for leanback-v17's VerticalGridView (not served): a RecyclerView laid out as a vertical
 * grid.
 */
public class VerticalGridView extends RecyclerView {
    private static final int NUM_COLUMNS = 4;

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, NUM_COLUMNS));
    }
}
