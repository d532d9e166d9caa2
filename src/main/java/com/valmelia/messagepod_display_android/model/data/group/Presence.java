/*
 * Presence state for one mKey in one enterId, kept as the int s and compared against the PRESENCE_
 * constants. s is the only field with a setter, so the state can change in place.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class Presence {
    private long enterId;
    private long mKey;
    private int s;

    /*
        0 : 오프라인, 1 : 온라인, 2 : 다른 용무중, 3 : 부재중
     */

    public static final int PRESENCE_OFFLINE = 0;
    public static final int PRESENCE_ONLINE = 1;
    public static final int PRESENCE_BUSY = 2;
    public static final int PRESENCE_OUT_OF_OFFICE = 3;

    /**
     * s is not checked against the range 0 to 3, so any int is stored as given.
     */
    public Presence(long enterId, long mKey, int s) {
        this.enterId = enterId;
        this.mKey = mKey;
        this.s = s;
    }

    @Override
    public String toString() {
        return "Presence{" +
                "enterId=" + enterId +
                ", mKey=" + mKey +
                ", s=" + s +
                '}';
    }

    public long getEnterId() {
        return enterId;
    }

    /**
     * Returns mKey, although the getter is named getKey.
     */
    public long getKey() {
        return mKey;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
