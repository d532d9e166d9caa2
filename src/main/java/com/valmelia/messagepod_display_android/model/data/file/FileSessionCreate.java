/*
 * Wraps a single int fileSessionId, which the constructor sets and toString prints.
 */
package com.valmelia.messagepod_display_android.model.data.file;

public class FileSessionCreate {
    
    public int fileSessionId;

    public FileSessionCreate(int fileSessionId) {
        this.fileSessionId = fileSessionId;
    }

    @Override
    public String toString() {
        return "FileSessionCreate{" +
                "fileSessionId=" + fileSessionId +
                '}';
    }
}
