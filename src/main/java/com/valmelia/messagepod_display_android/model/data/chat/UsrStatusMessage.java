package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A member's status message. Nothing reads its values, so it has no fields.
 */
public class UsrStatusMessage {
}
