package com.valmelia.messagepod_display_android.util;

import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.model.data.chat.ThumbSize;

public class ImageUtil {

    /**
     * Scales width x height down to fit within max on its longer edge, keeping the aspect ratio,
     * and keeps each edge at least Defs.MIN_THUMBNAIL_SIZE. 1024x512 with max 128 gives 128x64.
     */
    public static ThumbSize getThumbnailSize(int width, int height, int max) {
        float scale = Math.min(1f, (float) max / Math.max(width, height));
        int thumbWidth = Math.max(Defs.MIN_THUMBNAIL_SIZE, Math.round(width * scale));
        int thumbHeight = Math.max(Defs.MIN_THUMBNAIL_SIZE, Math.round(height * scale));
        return new ThumbSize(thumbWidth, thumbHeight);
    }
}
