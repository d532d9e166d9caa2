package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * One read range of a member, JSON {"s":L,"e":L}. Chats after s up to and including e count as
 * read.
 */
public class ReadHistory {
    private long s;
    private long e;

    public long getS() {
        return s;
    }

    public long getE() {
        return e;
    }
}
