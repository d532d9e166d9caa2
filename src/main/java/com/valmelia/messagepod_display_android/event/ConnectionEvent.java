/*
 * Carries a single connected flag, and toString prints it as ConnectionEvent{isConnected=true} or
 * false.
 */
package com.valmelia.messagepod_display_android.event;

public class ConnectionEvent {
    public boolean isConnected;

    public ConnectionEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }

    @Override
    public String toString() {
        return "ConnectionEvent{" +
                "isConnected=" + isConnected +
                '}';
    }
}
