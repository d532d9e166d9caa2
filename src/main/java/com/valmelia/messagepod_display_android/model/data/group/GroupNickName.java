/*
 * A record of eKey, mKey and a nick string, all set by the constructor and read back through
 * getters only.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class GroupNickName {
    private long eKey;
    private long mKey;
    private String nick;

    public GroupNickName(long eKey, long mKey, String nick) {
        this.eKey = eKey;
        this.mKey = mKey;
        this.nick = nick;
    }

    @Override
    public String toString() {
        return "GroupNickName{" +
                "eKey=" + eKey +
                ", mKey=" + mKey +
                ", nick='" + nick + '\'' +
                '}';
    }

    /**
     * The getter names keep the lowercase letter from the field name, so they are geteKey and
     * getmKey rather than getEKey or getMKey.
     */
    public long geteKey() {
        return eKey;
    }

    public long getmKey() {
        return mKey;
    }

    public String getNick() {
        return nick;
    }
}
