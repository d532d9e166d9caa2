/*
 * A member leaf in the group tree, tied to its group through pId and gId, and built from a
 * MemberDB row by from.
 */
package com.valmelia.messagepod_display_android.model.data.group;

import com.valmelia.messagepod_display_android.db.memebr.MemberDB;

public class MemberItem extends GroupMapData implements Cloneable{
    public long key;
    public String userName;
    public String rankName;
    public String profileImageUrl;

    public MemberItem(long pId, long gId, long key, String userName, String rankName, String profileImageUrl){
        this.pId = pId;
        this.gId = gId;
        this.key = key;
        this.userName = userName;
        this.rankName = rankName;
        this.profileImageUrl = profileImageUrl;
    }

    public MemberItem(MemberItem item) {
        this.pId = item.pId;
        this.gId = item.gId;
        this.key = item.key;
        this.userName = item.userName;
        this.rankName = item.rankName;
        this.profileImageUrl = item.profileImageUrl;
    }

    /**
     * Builds through the full constructor instead of super.clone, so the declared exception is
     * never thrown here. Strings are shared by reference, as in the copy constructor.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return new MemberItem(this.pId, this.gId, this.key, this.userName, this.rankName, this.profileImageUrl);
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    public static MemberItem from(long pId, long gId, MemberDB member){
        // profileImageUrl starts as an empty string, not null, so code that checks it must test
        // for emptiness.
        return new MemberItem(pId, gId, member.getMemberId(), member.getName(), member.getRankName(), "");
    }
}
