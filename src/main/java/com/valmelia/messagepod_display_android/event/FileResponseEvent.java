/*
 * Groups a FileBundle with int type, status and progress. These public fields have no constructor,
 * so each stays null or 0 until assigned, and toString prints all four.
 */
package com.valmelia.messagepod_display_android.event;

import com.valmelia.messagepod_display_android.model.data.file.FileBundle;

public class FileResponseEvent {
    public FileBundle bundle;
    public int type;
    public int status;
    public int progress;

    @Override
    public String toString() {
        return "FileResponseEvent{" +
                "bundle=" + bundle +
                ", type=" + type +
                ", status=" + status +
                ", progress=" + progress +
                '}';
    }
}
