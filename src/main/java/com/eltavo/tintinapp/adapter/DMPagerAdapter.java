/*
 * Shows a swipeable set of zoomable images for a ViewPager, one page per DmItemData entry.
 * instantiateItem builds a PhotoView for the page, starts a Glide load of the entry's image URL
 * into it and adds it to the container. That same view is returned as the page key, which
 * isViewFromObject matches by identity and destroyItem removes.
 */
package com.eltavo.tintinapp.adapter;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.library.photoview.PhotoView;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.DmItemData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DMPagerAdapter extends PagerAdapter {

    private final static String TAG = "DMPagerAdapter";

    /**
     * Holds only the most recently instantiated page, because each instantiateItem call overwrites
     * it.
     */
    PhotoView photoView;
    private final Context context;
    private final DmItemData[] dmItemDatas;

    public DMPagerAdapter(
            DmItemData[] dmItemDatas,
            Context context) {

        this.dmItemDatas = dmItemDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return dmItemDatas.length;
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        photoView = new PhotoView(container.getContext());
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zoom is bounded between 1x, the fitted size, and 10x.
        photoView.setMinimumScale(1);
        photoView.setMaximumScale(10);

        String url = dmItemDatas[position].getImageOriURL();
        if (url.contains("http://")) {
            url = url.replace("http://", "https://");
        }

        Glide.with(container.getContext())
                .load(url)
                .fitCenter()
                .override(Target.SIZE_ORIGINAL)
                .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                .transition(withCrossFade())
                .placeholder(R.drawable.loading_placeholder_vertical)
                .thumbnail(1)
                .into(photoView);

        container.addView(photoView, MATCH_PARENT, MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
