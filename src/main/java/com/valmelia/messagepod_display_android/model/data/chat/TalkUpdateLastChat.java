package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Read update of a member in a room, JSON {"room":L,"memberKey":L,"chatKey":L,"remain":I}.
 */
public class TalkUpdateLastChat {
    public long room;
    public long memberKey;
    public long chatKey;
    public int remain;
}
