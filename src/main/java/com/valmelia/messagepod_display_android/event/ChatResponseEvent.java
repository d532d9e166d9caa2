/*
 * Bundles a protocol number, a result code and a Gson element, all set by the constructor.
 */
package com.valmelia.messagepod_display_android.event;

import com.google.gson.JsonElement;

public class ChatResponseEvent {
    public ChatResponseEvent(int protocol, int resultCode, JsonElement jsonObject) {
        this.protocol = protocol;
        this.resultCode = resultCode;
        this.jsonObject = jsonObject;
    }

    public int protocol;
    public int resultCode;
    /**
     * Despite its name, this field may hold any JsonElement, such as an array.
     */
    public JsonElement jsonObject;
}
