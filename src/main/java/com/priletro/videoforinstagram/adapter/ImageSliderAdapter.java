/*
 * Feeds a ViewPager one full page per image path. Each page is inflated from item_image, filled by
 * Glide with a cross-fade, and returned as the page's own key object. isViewFromObject matches
 * pages by that key, and destroyItem removes the key view from the container.
 */
package com.priletro.videoforinstagram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.glide.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ImageSliderAdapter extends PagerAdapter {

    private ArrayList<String> mImages;
    private LayoutInflater mLayoutInflater;
    private Context context;

    public ImageSliderAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.mImages = images;
        mLayoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of throwing.
        return mImages != null ? mImages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = mLayoutInflater.inflate(R.layout.item_image, container, false);

        String item = mImages.get(position);

        ImageView imageView = itemView.findViewById(R.id.photo_view);

        //Loading image
        GlideApp.with(context)
                .load(item)
                .thumbnail(0.1f)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of item_image to be a RelativeLayout. Any other root type
        // throws a ClassCastException when a page is destroyed.
        container.removeView((RelativeLayout) object);
    }

    public void removeView(int position) {
        // Removes by index, then notifyDataSetChanged makes the pager ask getItemPosition about
        // each page it holds.
        mImages.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        if (mImages.contains(object)) {
            return mImages.indexOf(object);
        } else {
            // POSITION_NONE makes the pager destroy that page and build it again from the current
            // list.
            return POSITION_NONE;
        }
    }
}
