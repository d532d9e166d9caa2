/*
 * Holds the values that open a download: an int session id, a long total size, and two names, the
 * save name and the origin name. All four are public fields that the constructor sets without null
 * or range checks.
 */
package com.valmelia.messagepod_display_android.model.data.file;

public class FileDownloadBegin {

    public int fileSessionId;
    public long fileTotalSize;
    public String fileSaveName;
    public String fileOriginName;

    public FileDownloadBegin(int fileSessionId, long fileTotalSize, String fileSaveName, String fileOriginName) {
        this.fileSessionId = fileSessionId;
        this.fileTotalSize = fileTotalSize;
        this.fileSaveName = fileSaveName;
        this.fileOriginName = fileOriginName;
    }

    @Override
    public String toString() {
        return "FileDownloadBegin{" +
                "fileSessionId=" + fileSessionId +
                ", fileTotalSize=" + fileTotalSize +
                ", fileSaveName='" + fileSaveName + '\'' +
                ", fileOriginName='" + fileOriginName + '\'' +
                '}';
    }
}
