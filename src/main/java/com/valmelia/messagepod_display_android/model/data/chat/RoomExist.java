package com.valmelia.messagepod_display_android.model.data.chat;

import com.valmelia.messagepod_display_android.db.chat.ChatRoomDB;

import java.util.List;

/**
 * Reply to a room lookup by members, JSON {"lists":[room...]}.
 */
public class RoomExist {
    public List<ChatRoomDB> lists;
}
