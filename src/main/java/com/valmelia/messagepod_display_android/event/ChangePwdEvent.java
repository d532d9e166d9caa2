/*
 * Carries one public int result, left at 0 until it is assigned.
 */
package com.valmelia.messagepod_display_android.event;

public class ChangePwdEvent {
    public int result;
}
