/*
 * Application subclass that, at process start, publishes itself in a static field and then builds
 * the Room database and the shared image loader with its default configuration.
 */
package com.valmelia.messagepod_display_android.application;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valmelia.messagepod_display_android.db.DatabaseHelper;

public class GlobalApplication extends MultiDexApplication {

    final static private String TAG = GlobalApplication.class.getSimpleName();
    public static GlobalApplication INSTANCE;

    public static boolean isTest;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the next line, because DatabaseHelper.onCreate passes
        // GlobalApplication.INSTANCE to Room as its context; null there selects the default
        // database file name.
        INSTANCE = this;
        DatabaseHelper.onCreate(null);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate: ");
        super.onTerminate();
    }
}
