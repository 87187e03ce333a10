/*
 * Backs a RecyclerView of dance items, each row showing an item's name and a cover image that
 * Glide loads from the item's cover path. The caller's list is kept by reference and read on every
 * bind and count, so changes to it appear only after the RecyclerView is notified. Every bound row
 * gets a FocusUtils focus handler and a click handler that forwards to the listener set through
 * setOnItemClickListener, when one is set.
 */
package com.fenteria.dance.dancedetector.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.bean.DanceListBean;
import com.fenteria.dance.dancedetector.utils.FocusUtils;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GameListAdapter extends RecyclerView.Adapter{
    private LayoutInflater mInflater;
    private OnItemClickListener mOnItemClickListener;
    /**
     * List owned by the caller and held by reference; the positions passed to onBindView index
     * straight into it.
     */
    protected List<DanceListBean.DanceItemInfo> mList;
    private Context mContext;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public GameListAdapter(Context context, List<DanceListBean.DanceItemInfo> list) {
        mList = list;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public GameListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GameListViewHolder holder = new GameListViewHolder(mInflater.inflate(R.layout.item_game_list, parent, false));
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GameListViewHolder
        // instances.
        onBindView((GameListViewHolder)holder,position);
    }

    public class GameListViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        public GameListViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_cover);
            textView = itemView.findViewById(R.id.tv_videoName);

        }
    }
    public void onBindView(final GameListViewHolder holder, final int position) {
        holder.itemView.setOnFocusChangeListener(new FocusUtils.MyFocusChange(position, holder.itemView));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    Log.d("dance_", "onClick: ");
                    // Reads the position at click time rather than using the bound position,
                    // because the row may have moved since it was bound; the listener receives the
                    // cover ImageView, not the whole row.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.imageView,pos);
                }
            }
        });
        holder.textView.setText(mList.get(position).getName());
        Log.d("dance_", "onBindView: "+mList.get(position).getCovorPath());
        // The cover is center-cropped first, then only its top corners are rounded with a radius
        // of 28 and no margin; DiskCacheStrategy.ALL caches both the source image and the
        // transformed result.
        RoundedCornersTransformation transformation = new RoundedCornersTransformation(28, 0, RoundedCornersTransformation.CornerType.TOP);
        MultiTransformation mf = new MultiTransformation(new CenterCrop(), transformation);
        RequestOptions options = new RequestOptions();
        options.transform(mf);
        options.diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(mContext)
                .load(mList.get(position).getCovorPath())
                .apply(options)
                .into(holder.imageView);

    }


    @Override
    public int getItemCount() {
        return mList.size();
    }


}
