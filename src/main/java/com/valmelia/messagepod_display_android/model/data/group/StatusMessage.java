/*
 * Pairs a long key with a msg string, and implements Parcelable so it can be written into an
 * Android Parcel and rebuilt from it.
 */
package com.valmelia.messagepod_display_android.model.data.group;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusMessage implements Parcelable {
    /**
     * Android looks up this static CREATOR field to rebuild Parcelable objects; it delegates to
     * the Parcel constructor below.
     */
    public static final Creator<StatusMessage> CREATOR = new Creator<StatusMessage>() {
        @Override
        public StatusMessage createFromParcel(Parcel in) {
            return new StatusMessage(in);
        }

        @Override
        public StatusMessage[] newArray(int size) {
            return new StatusMessage[size];
        }
    };
    private long key;
    private String msg;

    public StatusMessage(long key, String msg) {
        this.key = key;
        this.msg = msg;
    }

    /**
     * Reads key and then msg, in the same order writeToParcel writes them. Changing one order
     * without the other would mix up the fields.
     */
    protected StatusMessage(Parcel in) {
        key = in.readLong();
        msg = in.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(key);
        dest.writeString(msg);
    }

    public long getKey() {
        return key;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "UsrStatusMessage{" +
                "key=" + key +
                ", nick='" + msg + '\'' +
                '}';
    }
}
