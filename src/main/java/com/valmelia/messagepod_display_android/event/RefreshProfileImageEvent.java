/*
 * Carries one public memberKey, left at 0 until the code that creates it assigns it.
 */
package com.valmelia.messagepod_display_android.event;

public class RefreshProfileImageEvent {
    public long memberKey;
}
