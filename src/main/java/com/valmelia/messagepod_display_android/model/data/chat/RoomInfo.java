package com.valmelia.messagepod_display_android.model.data.chat;

import java.util.List;

/**
 * Reply to a room info request, JSON {"room":L,"type":I,"members":[MemberInfo...]}.
 */
public class RoomInfo {
    public long room;
    public int type;
    public List<MemberInfo> members;
}
