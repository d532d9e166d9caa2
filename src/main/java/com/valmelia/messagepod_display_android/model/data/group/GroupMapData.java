/*
 * The base for tree entries, holding pId and gId; isGroup tells GroupItem from MemberItem.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public abstract class GroupMapData {
    public long pId;
    public long gId;

    public abstract boolean isGroup();
}
