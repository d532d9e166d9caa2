/*
 * Wraps a single int badge value, which the constructor sets.
 */
package com.valmelia.messagepod_display_android.event;

public class UpdateBadgeEvent {
    public UpdateBadgeEvent(int badge) {
        this.badge = badge;
    }
    public int badge;
}
