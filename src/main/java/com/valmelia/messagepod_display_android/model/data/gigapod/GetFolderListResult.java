/*
 * Groups a name, a success flag, and separate lists of files and folders.
 */
package com.valmelia.messagepod_display_android.model.data.gigapod;

import java.util.List;

public class GetFolderListResult {
    public String name;
    public boolean success;
    public List<GigapodFile> files;
    public List<GigapodFile> folders;
}
