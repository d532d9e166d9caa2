/*
 * Describes one entry as either a file or a folder; an entry counts as a folder exactly when node
 * is non-null.
 */
package com.valmelia.messagepod_display_android.model.data.gigapod;

public class GigapodFile {
    public static final String NODE_MY_FOLDER = "1";
    public static final String NODE_SHARE_FOLDER = "1{2";

    public String id;
    public String node;  //folder only
    public String name;
    public String size;
    public boolean thumbnail;
    public String extention;

    public GigapodFile(String node, String name) {
        this.node = node;
        this.name = name;
    }

    /**
     * Because the constructor takes node, passing null there creates a file entry.
     */
    public boolean isFolder() {
        return node != null;
    }
}
