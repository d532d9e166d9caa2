/*
 * A long message body for one chat id in one room; there is no constructor or setter here, only
 * getters.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class LongTalk {
    private long room;
    private long chatId;
    private String body;

    public long getRoom() {
        return room;
    }

    public long getChatId() {
        return chatId;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "LongTalk{"
                + "room=" + room
                + ", chatId=" + chatId
                + ", body='" + body + '\''
                + '}';
    }

}
