/*
 * Pages through an array of image sources in a ViewPager, loading each with Glide into at most
 * five ImageViews shared by position modulo their count. A tap on any page calls notifyObserver,
 * which tells the single registered observer.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

public class ImagePageAdapter extends PagerAdapter implements IObservable<Object> {

    private ImageView[] views;
    private String[] src;
    private IObserver<Object> iObserver;

    ImagePageAdapter(Context context, String[] src) {
        this.src = src;
        // Seven sources give five views, so position 6 reuses views[1].
        views = new ImageView[src.length < 5 ? src.length : 5];
        for (int i = 0; i < views.length; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            views[i] = imageView;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(views[position % (views.length < 5 ? views.length : 5)]);
    }

    @Override
    public int getCount() {
        return src.length;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes every page be rebuilt after notifyDataSetChanged.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = views[position % (views.length < 5 ? views.length : 5)];
        Glide.with(imageView).load((src[position])).into(imageView);
        // A shared view may still be attached for another position, and addView throws for a view
        // that already has a parent, so it is detached first.
        container.removeView(imageView);
        container.addView(imageView);
        imageView.setOnClickListener(this::notifyObserver);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void notifyObserver(Object data) {
        // The tapped view is not passed on; observers always receive null.
        iObserver.onUpdate(null);
    }

    @Override
    public void setObserver(IObserver<Object> iObserver) {
        this.iObserver = iObserver;
    }

    @Override
    public void removeObserver() {
        iObserver = null;
    }
}
