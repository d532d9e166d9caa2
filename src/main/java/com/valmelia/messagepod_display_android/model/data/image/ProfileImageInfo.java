/*
 * A public-field pairing of a long key with a url string, which default to 0 and null.
 */
package com.valmelia.messagepod_display_android.model.data.image;

public class ProfileImageInfo {
    public long key;
    public String url;

    @Override
    public String toString() {
        return "ProfileImageInfo{" +
                "key=" + key +
                ", url='" + url + '\'' +
                '}';
    }
}
