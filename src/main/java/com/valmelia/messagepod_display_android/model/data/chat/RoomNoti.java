package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Notification state of a room. Nothing reads its values, so it has no fields.
 */
public class RoomNoti {
}
