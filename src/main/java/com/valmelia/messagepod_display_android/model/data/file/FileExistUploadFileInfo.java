/*
 * Holds an upload session id together with two long sizes, currentFileSize and totalFileSize, as
 * the constructor sets them; no check keeps the current size at or below the total.
 */
package com.valmelia.messagepod_display_android.model.data.file;

public class FileExistUploadFileInfo {

    public int fileSessionId;
    public long currentFileSize;
    public long totalFileSize;

    public FileExistUploadFileInfo(int fileSessionId, long currentFileSize, long totalFileSize) {
        this.fileSessionId = fileSessionId;
        this.currentFileSize = currentFileSize;
        this.totalFileSize = totalFileSize;
    }

    @Override
    public String toString() {
        return "FileExistUploadFileInfo{" +
                "fileSessionId=" + fileSessionId +
                ", currentFileSize=" + currentFileSize +
                ", totalFileSize=" + totalFileSize +
                '}';
    }
}
