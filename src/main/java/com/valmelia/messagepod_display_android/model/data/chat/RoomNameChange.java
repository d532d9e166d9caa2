package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A room renamed by the user, JSON {"room":L,"name":S}.
 */
public class RoomNameChange {
    public long room;
    public String name;
}
