/*
 * Holds one member's state in a chat room: key, names, an in-room flag, the last fetched chat key,
 * the chat id at invitation and read-history ranges. The static helpers decide who has read a
 * given chat id. They skip the current user, whose key comes from preferences. Another member
 * counts as a reader if the id falls in any (s, e] history range. A member also counts if the id
 * falls between startChatId and LastGetChatKey. getReadCount is just the size of that list.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberInfo {
    private long memberKey;
    private String memberName;
    private String usrRoomName;
    /**
     * 1 means still in the room, 0 means removed.
     */
    private int isInMember; // 1:있음/0:제외
    private long LastGetChatKey;


    /**
     * The chat id last seen by the client when this member was invited; only later ids count as
     * read by them.
     */
    private long startChatId; // 초대를 받을때의 last client chat Id

    private List<ReadHistory> readHistory;

    private String rankName;

    public MemberInfo(long memberKey, String memberName, String usrRoomName, int isInMember, long lastGetChatKey, long startChatId, List<ReadHistory> readHistory) {
        this.memberKey = memberKey;
        this.memberName = memberName;
        this.usrRoomName = usrRoomName;
        this.isInMember = isInMember;
        LastGetChatKey = lastGetChatKey;
        this.startChatId = startChatId;
        this.readHistory = readHistory;
    }

    /**
     * A new member starts in the room (1); keys, startChatId and history stay unset, with
     * readHistory null.
     */
    public MemberInfo(long memberKey, String memberName) {
        this.memberKey = memberKey;
        this.memberName = memberName;
        this.isInMember = 1;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getUsrRoomName() {
        return usrRoomName;
    }

    public int getIsInMember() {
        return isInMember;
    }

    public long getLastGetChatKey() {
        return LastGetChatKey;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public long getStartChatId() {
        return startChatId;
    }

    public List<ReadHistory> getReadHistory() {
        return readHistory;
    }

    public String getRankName() {
        return rankName;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }

    public void setLastGetChatKey(long lastGetChatKey) {
        this.LastGetChatKey = lastGetChatKey;
    }

    @Override
    public String toString() {
        return "MemberInfo{"
                + "memberKey=" + memberKey
                + ", memberName='" + memberName
                + '\'' + ", usrRoomName='"
                + usrRoomName + '\''
                + ", isInMember=" + isInMember
                + ", LastGetChatKey=" + LastGetChatKey
                + ", startChatId=" + startChatId
                + ", readHistory=" + readHistory
                + '}';
    }

    /**
     * Number of distinct other members that have read chatId.
     */
    public static int getReadCount(long chatId, HashMap<Long, MemberInfo> memberInfoMap) {

        return getReadMemberList(chatId, memberInfoMap).size();
    }

    /**
     * Builds the reader list from every entry of memberInfoMap. Example: history range s=10, e=20,
     * startChatId 5, LastGetChatKey 30: chatId 15 matches the range; 25 matches only the second
     * test; 5 matches neither, since both lower bounds are exclusive.
     */
    public static List<MemberInfo> getReadMemberList(long chatId, HashMap<Long, MemberInfo> memberInfoMap) {

        List<MemberInfo> readMemberList = new ArrayList<>();

        // iterate the hash map
        for (Map.Entry<Long, MemberInfo> entry : memberInfoMap.entrySet()) {
            MemberInfo member = entry.getValue();
            // The user's own key is excluded, so a sender does not count as a reader of their own
            // message.
            long myKey = Prefs.PREF_USER_KEY.get();

            if (member.getMemberKey() != myKey) {

                if (member.getReadHistory() != null && member.getReadHistory().size() > 0) {
                    for (int i = 0; i < member.getReadHistory().size(); i++) {
                        long startKey = member.getReadHistory().get(i).getS();
                        long endKey = member.getReadHistory().get(i).getE();
                        // The contains check adds a member once even when several ranges match.
                        if (chatId > startKey && chatId <= endKey && !readMemberList.contains(member)) {
                            // item already read
                            readMemberList.add(member);
                        }
                    }

                    // The second test still runs after the history ranges, catching ids read after
                    // the last recorded range.
                    if (chatId <= member.getLastGetChatKey() && chatId > member.getStartChatId() && !readMemberList.contains(member)) {
                        readMemberList.add(member);
                    }
                } else {
                    // With no history, only the startChatId to LastGetChatKey window decides.
                    if (chatId <= member.getLastGetChatKey() && chatId > member.getStartChatId()) {
                        readMemberList.add(member);
                    }
                }
            }
        }

        return readMemberList;
    }
}
