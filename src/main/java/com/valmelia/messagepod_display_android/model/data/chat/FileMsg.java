/*
 * Describes one file in a chat: host, id, name, byte length and optional thumbnail size. It can be
 * built from JSON, from a local File or from a Parcel, and written back as JSON or to a Parcel.
 * Files built from disk get negative ids from KeyGen (-1, -2, …), which replaceId can later
 * overwrite. Only images get a thumbnail size. getThumbSize falls back to 100×100 when none is
 * stored.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.ImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class FileMsg implements Parcelable {
    private String host;
    private long id;
    private String name;
    private long length;
    private ThumbSize thumbSize;

    public FileMsg(String host, long id, String name, long length, ThumbSize thumbSize) {
        this.host = host;
        this.id = id;
        this.name = name;
        this.length = length;
        this.thumbSize = thumbSize;
    }

    /**
     * Empty placeholder; thumbSize stays null.
     */
    public FileMsg() {
        this.host = "";
        this.id = 0;
        this.name = "";
        this.length = 0;
    }

    /**
     * Reads host, id, name, length and thumbSize in exactly the order writeToParcel writes them.
     */
    protected FileMsg(Parcel in) {
        this.host = in.readString();
        this.id = in.readLong();
        this.name = in.readString();
        this.length = in.readLong();
        // thumbSize travels as a Gson JSON string; a null size is written as "null" and reads back
        // as null.
        this.thumbSize = new Gson().fromJson(in.readString(), ThumbSize.class);
    }

    public static final Creator<FileMsg> CREATOR = new Creator<FileMsg>() {
        @Override
        public FileMsg createFromParcel(Parcel in) {
            return new FileMsg(in);
        }

        @Override
        public FileMsg[] newArray(int size) {
            return new FileMsg[size];
        }
    };

    /**
     * Returns an empty FileMsg when parsing throws, so callers get the placeholder instead of an
     * exception.
     */
    public static FileMsg from(String json) {
        FileMsg fileMsg = new FileMsg();
        try {
            fileMsg = new Gson().fromJson(json, new TypeToken<FileMsg>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileMsg;
    }

    public static FileMsg from(File file) {
        ThumbSize thumbSize = null;
        // Only images get a thumbSize; other files keep null.
        if (ChatUtil.getFileType(file.getName()) == Defs.FILE_TYPE.IMAGE) {
            // get height & width
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads width and height only, without decoding the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Scales the image's real size down to the configured maximum.
            thumbSize = ImageUtil.getThumbnailSize(options.outWidth, options.outHeight, Defs.MAX_THUMBNAIL_SIZE);
        }
        // Host comes from the stored file-server preference; the id is a fresh negative temporary
        // key.
        return new FileMsg(Prefs.PREF_FILE_SERVER.get(), KeyGen.makeKey(), file.getName(), file.length(), thumbSize);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "FileMsg{"
                + "host='" + host + '\''
                + ", id=" + id
                + ", name='" + name + '\''
                + ", length=" + length
                + ", thumbSize=" + thumbSize
                + '}';
    }

    public String getHost() {
        return host;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    /**
     * Always returns a size; callers never see null.
     */
    public ThumbSize getThumbSize() {
        // Null for non-images and for placeholders.
        if (thumbSize == null) return new ThumbSize(100, 100);
        return thumbSize;
    }


    /**
     * Overwrites the id, such as a negative KeyGen value.
     */
    public void replaceId(long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.host);
        parcel.writeLong(this.id);
        parcel.writeString(this.name);
        parcel.writeLong(this.length);
        // Must stay in the same order as the Parcel constructor reads.
        parcel.writeString(new Gson().toJson(this.thumbSize));
    }

    // hands out negative temporary ids for files not yet uploaded
    private static class KeyGen {
        /**
         * Shared by every FileMsg in the process; AtomicLong gives each caller a distinct value
         * even across threads.
         */
        private static AtomicLong keyCounter = new AtomicLong(0);

        public static long makeKey() {
            // The first call returns -1 and the next -2, so these ids never collide with positive
            // ones.
            return -1 * keyCounter.incrementAndGet();
        }
    }
}
