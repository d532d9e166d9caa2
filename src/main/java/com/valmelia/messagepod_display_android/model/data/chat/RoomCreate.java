package com.valmelia.messagepod_display_android.model.data.chat;

import com.valmelia.messagepod_display_android.db.chat.ChatRoomDB;

import java.util.List;

/**
 * Reply to a room creation, JSON {"lists":[room...]}.
 */
public class RoomCreate {
    public List<ChatRoomDB> lists;
}
