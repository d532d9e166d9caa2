package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Notice that a member's profile image changed. Nothing reads its values, so it has no fields.
 */
public class RefreshProfileImage {
}
