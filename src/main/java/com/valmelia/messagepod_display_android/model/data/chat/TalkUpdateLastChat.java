package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * Read update of a member in a room. Nothing reads its values, so it has no fields.
 */
public class TalkUpdateLastChat {
}
