package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A room renamed by the user. Nothing reads its values, so it has no fields.
 */
public class RoomNameChange {
}
