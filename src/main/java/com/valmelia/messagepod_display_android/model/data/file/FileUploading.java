/*
 * Pairs an int upload session id with a long currentPos; both are public fields that the
 * constructor sets without checks.
 */
package com.valmelia.messagepod_display_android.model.data.file;

public class FileUploading {

    public int fileSessionId;
    public long currentPos;

    public FileUploading(int fileSessionId, long currentPos) {
        this.fileSessionId = fileSessionId;
        this.currentPos = currentPos;
    }

    @Override
    public String toString() {
        return "FileUploading{" +
                "fileSessionId=" + fileSessionId +
                ", currentPos=" + currentPos +
                '}';
    }
}
