package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Thumbnail edge lengths carried in the FileMsg JSON as "width" and "height".
 */
public class ThumbSize {
    private int width;
    private int height;

    public ThumbSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ThumbSize{"
                + "width=" + width
                + ", height=" + height
                + '}';
    }
}
