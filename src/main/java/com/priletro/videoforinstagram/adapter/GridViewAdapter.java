/*
 * Binds a list of media file paths to square Glide thumbnails in a RecyclerView. One type string,
 * "image" or "video", applies to the whole grid. It decides whether the play icon shows and which
 * viewer a tap opens, passing the tapped row's index. addItems swaps in a whole new list and
 * refreshes every row.
 */
package com.priletro.videoforinstagram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.activities.ImageViewerActivity;
import com.priletro.videoforinstagram.activities.VideoViewerActivity;
import com.priletro.videoforinstagram.customviews.SquareImageView;
import com.priletro.videoforinstagram.glide.GlideApp;

import java.util.ArrayList;

public class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.ItemViewHolder> {

    private ArrayList<String> mItemList;
    private Context mContext;
    private String mType;

    public GridViewAdapter(Context context, ArrayList<String> itemList, String type) {
        this.mItemList = itemList;
        this.mContext = context;
        this.mType = type;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View photoView =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_square_image, parent, false);
        return new ItemViewHolder(photoView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        String item = mItemList.get(position);
        holder.bindView(mContext, item, mType);

        // Any type other than "image" or "video" makes a tap do nothing. The index passed is only
        // valid if the viewer rebuilds its list in the same order as this one.
        holder.mImage.setOnClickListener(view -> {
            if (mType.equals("image")) {
                ImageViewerActivity.start(mContext, holder.getAdapterPosition()); //Get real item position
            } else if (mType.equals("video")) {
                VideoViewerActivity.start(mContext, holder.getAdapterPosition());
            }
        });
    }

    public void addItems(ArrayList<String> itemList) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up in this adapter.
        this.mItemList = itemList;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void removeItem(String filePath) {
        // Removes only the first entry equal to the path. A path that is not in the list is
        // ignored.
        mItemList.remove(filePath);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private SquareImageView mImage;
        private ImageView mImgPlayBtn;

        ItemViewHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.image);
            mImgPlayBtn = itemView.findViewById(R.id.imgPlayBtn);
        }

        void bindView(Context context, String item, String type) {
            // Play icon only on videos
            if (type.equals("video")) {
                mImgPlayBtn.setVisibility(View.VISIBLE);
            } else {
                mImgPlayBtn.setVisibility(View.GONE);
            }
            //Load Image
            GlideApp.with(context)
                    .load(item)
                    .thumbnail(0.1f)
                    .into(mImage);

        }
    }
}
