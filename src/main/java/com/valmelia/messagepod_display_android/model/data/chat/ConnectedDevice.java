/*
 * A connected device entry, with its sid, name and type held in public string fields.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class ConnectedDevice {
    public String sid;
    public String name;
    public String type;

    @Override
    public String toString() {
        return "ConnectedDevice{"
                + "sid='" + sid + '\''
                + ", name='" + name + '\''
                + ", type='" + type + '\''
                + '}';
    }

}
