package com.valmelia.messagepod_display_android.model.data.group;

import java.util.List;

/**
 * Bundles the group, member, rank, role and relation lists with one Enterprise, and is reached
 * through GroupServerInfo.getOrg. Any field can be null, and toString prints it as null.
 */
public class GroupMapInfo {
    public List<Group> group;
    public List<Member> member;
    public List<Rank> rank;
    public List<Role> role;
    public List<Relation> relation;

    public Enterprise enterprise;

    @Override
    public String toString() {
        return "GroupMapInfo{" +
                "group=" + group +
                ", member=" + member +
                ", rank=" + rank +
                ", role=" + role +
                ", relation=" + relation +
                ", enterprise=" + enterprise +
                '}';
    }
}
