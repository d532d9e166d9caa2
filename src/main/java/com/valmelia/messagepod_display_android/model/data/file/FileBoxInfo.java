/*
 * Describes one file or folder entry by name, path, folder flag, modification value and size, and
 * lets it travel inside an Android Parcel. writeToParcel and CREATOR must keep the same field
 * order: two strings, an int flag, then two longs.
 */
package com.valmelia.messagepod_display_android.model.data.file;

import android.os.Parcel;
import android.os.Parcelable;

public class FileBoxInfo implements Parcelable {

    private String fileName;
    private String path;
    private boolean isFolder;
    /**
     * modifiedAt and size are stored as raw longs; nothing here converts them or checks their
     * units or range.
     */
    private long modifiedAt;
    private long size;

    public FileBoxInfo(String fileName, String path, boolean isFolder, long modifiedAt, long size) {
        this.fileName = fileName;
        this.path = path;
        this.isFolder = isFolder;
        this.modifiedAt = modifiedAt;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public long getSize() {
        return size;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setIsFolder(boolean folder) {
        isFolder = folder;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "FileBoxInfo{" +
                "fileName='" + fileName + '\'' +
                ", path='" + path + '\'' +
                ", isFolder=" + isFolder +
                ", modifiedAt=" + modifiedAt +
                ", size=" + size +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(path);
        // The boolean is written as 1 or 0 and read back as readInt() == 1, so any other int would
        // read back as false.
        dest.writeInt(isFolder ? 1 : 0);
        dest.writeLong(modifiedAt);
        dest.writeLong(size);
    }

    /**
     * The ClassLoaderCreator form is used, but both createFromParcel overloads read the same way
     * and ignore the loader.
     */
    public static final Parcelable.Creator<FileBoxInfo> CREATOR = new ClassLoaderCreator<FileBoxInfo>() {

        @Override
        public FileBoxInfo createFromParcel(Parcel source, ClassLoader loader) {
            // Java evaluates constructor arguments left to right, so the reads run in the order
            // writeToParcel wrote them: fileName, path, flag, modifiedAt, size.
            return new FileBoxInfo(source.readString(), source.readString(), source.readInt() == 1, source.readLong(), source.readLong());
        }

        @Override
        public FileBoxInfo createFromParcel(Parcel source) {
            return new FileBoxInfo(source.readString(), source.readString(), source.readInt() == 1, source.readLong(), source.readLong());
        }

        @Override
        public FileBoxInfo[] newArray(int size) {
            return new FileBoxInfo[size];
        }
    };
}
