package com.valmelia.messagepod_display_android.model.data.chat;

import java.util.List;

/**
 * Reply to a talk log request, JSON {"room":L,"lists":[ChatData...]}, ordered by chatId.
 */
public class TalkLog {
    public long room;
    public List<ChatData> lists;
}
