/*
 * A member record with public fields.
 */
package com.valmelia.messagepod_display_android.model.data.group;

import com.valmelia.messagepod_display_android.model.data.chat.MemberInfo;

public class Member {
    public long mKey;
    public String id;
    public String name;
    public int gen;

    /**
     * Copies only the member key and name. id and gen stay null and 0, and a null memberInfo
     * throws NullPointerException.
     */
    public static Member from(MemberInfo memberInfo) {
        Member member = new Member();
        member.mKey = memberInfo.getMemberKey();
        member.name = memberInfo.getMemberName();
        return member;
    }
}
