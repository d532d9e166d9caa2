/*
 * New-chat count for one club, as a club key and a count.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class NewClubChat {
    public long clubKey;
    public int cnt;

    @Override
    public String toString() {
        return "NewClubChat{"
                + "clubKey=" + clubKey
                + ", cnt=" + cnt
                + '}';
    }
}
