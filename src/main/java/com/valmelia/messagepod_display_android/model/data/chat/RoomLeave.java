package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A member leaving a room, JSON {"room":L,"memberKey":L}.
 */
public class RoomLeave {
    public long room;
    public long memberKey;
}
