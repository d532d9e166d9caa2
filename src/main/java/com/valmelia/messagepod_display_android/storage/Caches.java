package com.valmelia.messagepod_display_android.storage;

import android.graphics.Bitmap;

import com.valmelia.messagepod_display_android.application.GlobalApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each constant is one folder under the app's cache directory: FILE holds downloaded files under
 * their own names, PROFILE_IMG holds profile images as "<member key>.png". GlobalApplication.INSTANCE
 * must be set before use.
 */
public enum Caches {
    FILE("file"),
    PROFILE_IMG("profile");

    private String dirName;

    Caches(String dirName) {
        this.dirName = dirName;
    }

    private File getDir() {
        File dir = new File(GlobalApplication.INSTANCE.getCacheDir(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the cache path for name without touching an existing file, so a partial download
     * can be resumed and a complete one found again.
     */
    public File prepareCacheFile(String name) {
        return new File(getDir(), name);
    }

    /**
     * Returns null while no image is stored for the member.
     */
    public String getProfileImagePath(long memberKey) {
        File file = new File(getDir(), memberKey + ".png");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Overwrites any earlier image of the member.
     */
    public boolean saveProfileImage(long memberKey, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(getDir(), memberKey + ".png"))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
