/*
 * Pairs an enterKey with a HashMap from Long keys to Integer values, both set by the constructor.
 */
package com.valmelia.messagepod_display_android.event;

import java.util.HashMap;

public class PresenceEvent {

    public long enterKey;

    public PresenceEvent(long enterKey, HashMap<Long, Integer> presenceHashMap) {
        this.enterKey = enterKey;
        this.presenceHashMap = presenceHashMap;
    }

    public HashMap<Long, Integer> presenceHashMap;
}
