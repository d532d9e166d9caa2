/*
 * Pairs an enterKey with a list of Long favorites, both public and set by the constructor.
 */
package com.valmelia.messagepod_display_android.event;

import java.util.List;

public class FavoriteInfoEvent {

    public long enterKey;

    public FavoriteInfoEvent(long enterKey, List<Long> favorites) {
        this.enterKey = enterKey;
        this.favorites = favorites;
    }

    public List<Long> favorites;
}
