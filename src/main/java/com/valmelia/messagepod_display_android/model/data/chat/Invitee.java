/*
 * An invitee, with an enter id, a member key and a name, all set once in the constructor.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class Invitee {
    public long enterId;
    public long key;
    public String name;

    public Invitee(long enterId, long key, String name) {
        this.enterId = enterId;
        this.key = key;
        this.name = name;
    }

    @Override
    public String toString() {
        return "Invitee{" +
                "enterId=" + enterId +
                ", key=" + key +
                ", name='" + name + '\'' +
                '}';
    }
}
