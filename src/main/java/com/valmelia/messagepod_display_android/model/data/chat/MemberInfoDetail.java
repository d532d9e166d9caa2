/*
 * Member profile details in public fields: key, names, phone numbers, email, two password fields,
 * nickname and status message. toString prints every field, but shows **** for each password field
 * that is set and null for one that is not.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class MemberInfoDetail {
    public long memberKey;
    public String name;
    public String displayName;
    public String cell;
    public String office;
    public String email;
    public String pass;
    public String changepass;
    public String nick;
    public String statusMessage;

    @Override
    public String toString() {
        return "MemberInfoDetail{"
                + "memberKey=" + memberKey
                + ", name='" + name + '\''
                + ", displayName='" + displayName + '\''
                + ", cell='" + cell + '\''
                + ", office='" + office + '\''
                + ", email='" + email + '\''
                + ", pass='" + (pass != null ? "****" : null) + '\''
                + ", changepass='" + (changepass != null ? "****" : null) + '\''
                + ", nick='" + nick + '\''
                + ", statusMessage='" + statusMessage + '\''
                + '}';
    }
}
