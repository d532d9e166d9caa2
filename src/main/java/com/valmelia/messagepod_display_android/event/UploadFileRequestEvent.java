/*
 * Wraps a public list of FileBoxInfo, which the constructor sets.
 */
package com.valmelia.messagepod_display_android.event;

import com.valmelia.messagepod_display_android.model.data.file.FileBoxInfo;

import java.util.List;

public class UploadFileRequestEvent {

    public List<FileBoxInfo> fileBoxInfoList;

    public UploadFileRequestEvent(List<FileBoxInfo> fileBoxInfoList) {
        this.fileBoxInfoList = fileBoxInfoList;
    }
    /**
     * Defers to Object.toString, so it prints the class name and hash code rather than the list's
     * contents.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
