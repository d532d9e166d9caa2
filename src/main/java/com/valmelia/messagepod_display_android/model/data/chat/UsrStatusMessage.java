package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * A member's status message, JSON {"enterId":L,"memberKey":L,"statusMessage":S}.
 */
public class UsrStatusMessage {
    public long enterId;
    public long memberKey;
    public String statusMessage;
}
