/*
 * Backs a RecyclerView of photos given as file names, each resolved against DownloadUtil's
 * save-image directory and decoded into a Bitmap on the calling thread while the row is bound.
 * Rows get the same focus and click wiring as GameListAdapter, and clicks go to a listener of
 * GameListAdapter's OnItemClickListener type.
 */
package com.fenteria.dance.dancedetector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.fenteria.dance.dancedetector.utils.FocusUtils;

import java.io.File;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter {
    private LayoutInflater mInflater;
    private GameListAdapter.OnItemClickListener mOnItemClickListener;
    /**
     * Entries are file names relative to the save-image directory, not full paths.
     */
    protected List<String> mList;
    private Context mContext;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(GameListAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public PhotoListAdapter(Context context, List<String> photos) {
        mList = photos;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ImageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageListViewHolder holder = new ImageListViewHolder(mInflater.inflate(R.layout.item_photo_list, parent, false));
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ImageListViewHolder
        // instances.
        onBindView((ImageListViewHolder)holder,position);
    }

    public class ImageListViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageListViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_cover);

        }
    }
    public void onBindView(final ImageListViewHolder holder, final int position) {
        holder.itemView.setOnFocusChangeListener(new FocusUtils.MyFocusChange(position, holder.itemView));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    Log.d("dance_", "onClick: ");
                    // The position is read at click time, so a row that moved after binding
                    // reports where it is now.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.imageView,pos);
                }
            }
        });
        Log.d("dance_", "onBindView: "+mList.get(position));
        File imageFile = new File(DownloadUtil.getInstance().getSaveImageDir(),mList.get(position));
        // decodeFile returns null when the file is missing or cannot be decoded, and setting a
        // null bitmap leaves the ImageView empty.
        Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        holder.imageView.setImageBitmap(bm);
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }
}
