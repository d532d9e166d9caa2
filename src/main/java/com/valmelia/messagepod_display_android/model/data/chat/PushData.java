package com.valmelia.messagepod_display_android.model.data.chat;

import java.util.Map;

public class PushData {
    public int alertType;
    public String sound;
    public int badge;
    public String message;
    public long clubKey;
    public long roomKey;

    /**
     * Every numeric key must be present and hold a decimal number. A missing or non-numeric value
     * makes Integer.valueOf or Long.valueOf throw NumberFormatException. sound and message may be null.
     */
    public static PushData from(Map<String, String> data) {
        PushData pushData = new PushData();
        pushData.alertType = Integer.valueOf(data.get("alertType"));
        pushData.sound = data.get("sound");
        pushData.badge = Integer.valueOf(data.get("badge"));
        pushData.message = data.get("message");

        pushData.clubKey = Long.valueOf(data.get("clubKey"));
        pushData.roomKey = Long.valueOf(data.get("roomKey"));
        return pushData;
    }

    @Override
    public String toString() {
        return "PushData{"
                + "alertType=" + alertType
                + ", sound='" + sound + '\''
                + ", badge=" + badge
                + ", message='" + message + '\''
                + ", clubKey=" + clubKey
                + ", roomKey=" + roomKey
                + '}';
    }
}
