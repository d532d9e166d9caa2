package com.valmelia.messagepod_display_android.event;

import android.content.Intent;

/**
 * Carries an activity result to the fragments of OneFragmentActivity. data may be null.
 */
public class ActivityResultEvent {
    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int requestCode;
    public int resultCode;
    public Intent data;
}
