/*
 * A favorites record: a reg number, a list of member keys and a club key.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

import java.util.List;

public class Favorites {
    public int reg;
    public List<Long> members;

    public long clubKey;

    @Override
    public String toString() {
        // clubKey is not printed.
        return "Favorites{"
                + "reg=" + reg
                + ", members=" + members
                + '}';
    }
}
