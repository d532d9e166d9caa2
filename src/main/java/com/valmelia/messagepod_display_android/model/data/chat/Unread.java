package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * One entry of the "unreads" array in a room list reply, JSON {"room":L,"unread":I}.
 */
public class Unread {
    private long room;
    private int unread;

    public long getRoom() {
        return room;
    }

    public int getUnread() {
        return unread;
    }
}
