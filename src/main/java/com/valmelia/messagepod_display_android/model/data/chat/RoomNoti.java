package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Notification state of a room, JSON {"room":L,"status":I}; 1 receive, 2 mute.
 */
public class RoomNoti {
    public long room;
    public int status;
}
