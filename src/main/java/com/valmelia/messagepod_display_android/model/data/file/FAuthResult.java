/*
 * Holds an int heartBeat and a String serverAddress, both set by the constructor and left as
 * public, mutable fields.
 */
package com.valmelia.messagepod_display_android.model.data.file;

public class FAuthResult {

    public int    heartBeat;
    public String serverAddress;

    public FAuthResult(int heartBeat, String serverAddress) {
        this.heartBeat = heartBeat;
        this.serverAddress = serverAddress;
    }

    @Override
    public String toString() {
        return "FAuthResult{" +
                "heartBeat=" + heartBeat +
                ", serverAddress='" + serverAddress + '\'' +
                '}';
    }
}
