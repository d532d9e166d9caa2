package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Notice that a member's profile image changed, JSON {"enterId":L,"memberKey":L}.
 */
public class RefreshProfileImage {
    public long enterId;
    public long memberKey;
}
