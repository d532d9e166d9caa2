package com.valmelia.messagepod_display_android.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.ui.custom.CustomRoundedBitmapDisplayer;

/**
 * Display calls on the shared ImageLoader, which GlobalApplication initialises at start-up.
 */
public class ImageLoaderHelper {

    private static ImageLoaderHelper INSTANCE;

    /**
     * Not cached in memory: a changed profile image is saved under the same path, and a cached
     * bitmap would keep showing the old one. An empty uri shows the placeholder.
     */
    private DisplayImageOptions profileOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.profile_placeholder)
            .displayer(new CustomRoundedBitmapDisplayer(20, ImageView.ScaleType.CENTER_CROP))
            .build();

    public static ImageLoaderHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageLoaderHelper();
        }
        return INSTANCE;
    }

    public void displayGigapodThumb(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public void displayUserProfile(ImageView imageView, String uri) {
        ImageLoader.getInstance().displayImage(uri, imageView, profileOptions);
    }

    public void displayFullImage(ImageView imageView, String uri, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, listener);
    }
}
