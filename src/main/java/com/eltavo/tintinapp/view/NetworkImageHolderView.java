package com.eltavo.tintinapp.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.eltavo.library.convenientbanner.holder.Holder;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One banner page: shows the picture at the page's URL through Universal Image Loader (set up by
 * MainActivity before the banner).
 */
public class NetworkImageHolderView implements Holder<String> {

    private static final String TAG = NetworkImageHolderView.class.getSimpleName();

    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, String data) {
        ImageLoader.getInstance().displayImage(data, imageView);
    }
}
