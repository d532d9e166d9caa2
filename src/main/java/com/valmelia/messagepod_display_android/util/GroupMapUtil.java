package com.valmelia.messagepod_display_android.util;

import com.valmelia.messagepod_display_android.db.group.GroupDB;
import com.valmelia.messagepod_display_android.db.group.GroupDao;
import com.valmelia.messagepod_display_android.db.memebr.MemberDB;
import com.valmelia.messagepod_display_android.db.memebr.MemberDao;
import com.valmelia.messagepod_display_android.model.data.group.Group;
import com.valmelia.messagepod_display_android.model.data.group.GroupMapInfo;
import com.valmelia.messagepod_display_android.model.data.group.Member;
import com.valmelia.messagepod_display_android.model.data.group.Rank;
import com.valmelia.messagepod_display_android.model.data.group.Relation;
import com.valmelia.messagepod_display_android.model.data.group.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a downloaded group map into member_table and group_table rows.
 */
public class GroupMapUtil {

    /**
     * One row per relation, so a member placed in several groups gets several rows. The names come
     * from the member, role and rank lists by key.
     */
    public static void storeMemberData(MemberDao dao, GroupMapInfo info) {
        HashMap<Long, String> memberNames = new HashMap<>();
        for (Member member : info.member) {
            memberNames.put(member.mKey, member.name);
        }
        HashMap<Long, String> roleNames = new HashMap<>();
        for (Role role : info.role) {
            roleNames.put(role.getId(), role.getName());
        }
        HashMap<Long, String> rankNames = new HashMap<>();
        for (Rank rank : info.rank) {
            rankNames.put(rank.getId(), rank.getName());
        }

        List<MemberDB> members = new ArrayList<>();
        for (Relation relation : info.relation) {
            members.add(new MemberDB(relation.g_id, relation.mKey, relation.pos, memberNames.get(relation.mKey),
                    roleNames.get(relation.ro_id), rankNames.get(relation.r_id)));
        }
        dao.insert(members);
    }

    /**
     * parentName is the name of the group whose id is the parent id; null for a root group.
     */
    public static void storeGroupData(GroupDao dao, List<Group> groups) {
        HashMap<Long, String> groupNames = new HashMap<>();
        for (Group group : groups) {
            groupNames.put(group.getGroupId(), group.getGroupName());
        }

        List<GroupDB> groupDBS = new ArrayList<>();
        for (Group group : groups) {
            groupDBS.add(new GroupDB(group.getGroupId(), group.getPGroupId(), group.getGroupName(),
                    groupNames.get(group.getPGroupId()), group.getDep(), group.getPos()));
        }
        dao.insert(groupDBS);
    }
}
