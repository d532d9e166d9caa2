/*
 * Receives a request's reply: protocol code, result code and JSON body.
 */
package com.valmelia.messagepod_display_android.io.tcp.chat;

import com.google.gson.JsonElement;

public interface ChatRequestListener {
    void onResponse(int protocolCode, int resultCode, JsonElement jsonElement);
}
