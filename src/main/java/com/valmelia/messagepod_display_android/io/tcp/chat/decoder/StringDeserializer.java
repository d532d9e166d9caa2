package com.valmelia.messagepod_display_android.io.tcp.chat.decoder;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a String field from any JSON value. An object or array, such as a file message sent as
 * nested JSON in msg, is kept as its JSON text so it can be parsed again later.
 */
public class StringDeserializer implements JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json.isJsonPrimitive() ? json.getAsString() : json.toString();
    }
}
