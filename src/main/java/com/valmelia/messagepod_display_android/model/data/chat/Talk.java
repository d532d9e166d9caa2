package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A talk from the server, JSON {"room":L,"usrChatPK":S,"chatData":{...}}. Filled by Gson only.
 */
public class Talk {
    private long room;
    private String usrChatPK;
    private ChatData chatData;

    public long getRoom() {
        return room;
    }

    public String getUsrChatPK() {
        return usrChatPK;
    }

    public ChatData getChatData() {
        return chatData;
    }
}
