/*
 * Has no fields, so an instance carries meaning only through its type.
 */
package com.valmelia.messagepod_display_android.event;

public class RefreshGroupMapEvent {
}
