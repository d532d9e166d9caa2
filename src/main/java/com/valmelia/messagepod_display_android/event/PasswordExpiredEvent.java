/*
 * Has no fields, so its type is the only information it carries.
 */
package com.valmelia.messagepod_display_android.event;

public class PasswordExpiredEvent {
}
