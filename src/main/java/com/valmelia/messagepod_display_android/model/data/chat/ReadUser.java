/*
 * One member's read state for a message: key, read flag, name and status. status 1 is noted as
 * sent by push. There are no setters or constructor arguments.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class ReadUser {
    private long memberKey;
    private boolean isRead;
    private String userName;
    private int status;  // 1: 푸시로 보냄

    public long getMemberKey() {
        return memberKey;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getUserName() {
        return userName;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ReadUser{"
                + "memberKey=" + memberKey
                + ", isRead=" + isRead
                + ", userName='" + userName + '\''
                + ", status=" + status
                + '}';
    }

}
