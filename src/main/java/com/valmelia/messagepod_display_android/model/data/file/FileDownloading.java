/*
 * Carries one received chunk: a session id, a byte count and the bytes themselves.
 */
package com.valmelia.messagepod_display_android.model.data.file;

import java.util.Arrays;

public class FileDownloading {

    public int fileSessionId;
    public int dataSize;
    public byte[] binary;

    public FileDownloading(int fileSessionId, int dataSize, byte[] binary) {
        this.fileSessionId = fileSessionId;
        this.dataSize = dataSize;
        this.binary = binary;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte, so this string grows with the chunk size, and a null
        // array prints as null.
        return "FileDownloading{" +
                "fileSessionId=" + fileSessionId +
                ", dataSize=" + dataSize +
                ", binary=" + Arrays.toString(binary) +
                '}';
    }
}
