/*
 * The location of a profile image for one memberKey, kept as separate host, path and filename
 * strings that this class never joins.
 */
package com.valmelia.messagepod_display_android.model.data.image;

public class ProfileImageData {
    private long memberKey;
    private String host;
    private String path;
    private String filename;

    /**
     * Stores values as given without checks, so any string may be null.
     */
    public ProfileImageData(long memberKey, String host, String path, String filename) {
        this.memberKey = memberKey;
        this.host = host;
        this.path = path;
        this.filename = filename;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "ProfileImageData{" +
                "memberKey=" + memberKey +
                ", host='" + host + '\'' +
                ", path='" + path + '\'' +
                ", filename='" + filename + '\'' +
                '}';
    }
}
