package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A member leaving a room. Nothing reads its values, so it has no fields.
 */
public class RoomLeave {
}
