/*
 * A group node for a tree of GroupMapData entries. from turns a GroupDB row into a GroupItem and
 * wraps each of its MemberDB rows as a MemberItem child with the same pId and gId. isGroup returns
 * true so that mixed entry lists can separate groups from members.
 */
package com.valmelia.messagepod_display_android.model.data.group;

import com.valmelia.messagepod_display_android.db.group.GroupDB;
import com.valmelia.messagepod_display_android.db.memebr.MemberDB;

import java.util.ArrayList;
import java.util.List;

public class GroupItem extends GroupMapData {
    public String gName;
    public String pGName;
    /**
     * Neither constructor nor from sets childCnt, so it stays 0 unless a caller assigns it.
     */
    public int childCnt = 0;
    public int depth = 0;

    public List<GroupMapData> childList = new ArrayList<>();

    public GroupItem(long pId, long gId, String gName, String pGName, List<GroupMapData> childList, int depth){
        this.pId = pId;
        this.gId = gId;
        this.gName = gName;
        this.pGName = pGName;
        // The caller's list is stored as is, so a null argument overrides the initializer and
        // leaves childList null.
        this.childList = childList;
        this.depth = depth;
    }

    /**
     * The copy shares the source's childList object, so adding a child through either item changes
     * both; childCnt is not copied and starts again at 0.
     */
    public GroupItem(GroupItem item){
        this.pId = item.pId;
        this.gId = item.gId;
        this.gName = item.gName;
        this.pGName = item.pGName;
        this.childList = item.childList;
        this.depth = item.depth;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    public static GroupItem from(GroupDB groupDb, List<MemberDB> members) {
        List<GroupMapData> childList = new ArrayList<>();
        // A null members list gives an empty childList, never null.
        if(members != null) {
            for (MemberDB memberDb : members) {
                childList.add(MemberItem.from(groupDb.getParentId(), groupDb.getGroupId(), memberDb));
            }
        }
        return new GroupItem(groupDb.getParentId(), groupDb.getGroupId(), groupDb.getName(), groupDb.getParentName(), childList, groupDb.getDepth());
    }
}
