/*
 * Pairs an enterKey with a HashMap from Long keys to String values, both public and set by the
 * constructor.
 */
package com.valmelia.messagepod_display_android.event;

import java.util.HashMap;

public class StatusMessageEvent {

    public long enterKey;

    public StatusMessageEvent(long enterKey, HashMap<Long, String> statusMessageHashMap) {
        this.enterKey = enterKey;
        this.statusMessageHashMap = statusMessageHashMap;
    }

    public HashMap<Long, String> statusMessageHashMap;
}
