/*
 * Holds only a success flag, which starts as false.
 */
package com.valmelia.messagepod_display_android.model.data.gigapod;

public class LoginResult {
    public boolean success = false;
}
