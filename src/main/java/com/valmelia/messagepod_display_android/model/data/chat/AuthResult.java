/*
 * Immutable result of an authentication reply: a success flag, enterprise id, heartbeat value,
 * member key, server number, sid and error code. All seven values are fixed by the constructor,
 * and there are no setters.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class AuthResult {

    private boolean result;
    private int enterpriseId;
    private int heartbeat;
    private long memberKey;
    private int serverNum;
    private String sid;
    private int errCode;

    /**
     * Arguments are positional, so callers must keep this exact order.
     */
    public AuthResult(boolean result, int enterpriseId, int heartbeat, long memberKey, int serverNum, String sid, int errCode) {
        this.result = result;
        this.enterpriseId = enterpriseId;
        this.heartbeat = heartbeat;
        this.memberKey = memberKey;
        this.serverNum = serverNum;
        this.sid = sid;
        this.errCode = errCode;
    }

    /**
     * The success flag; errCode is the value to read when this is false.
     */
    public boolean isResult() {
        return result;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public long getMemberKey() {
        return memberKey;
    }

    public int getServerNum() {
        return serverNum;
    }

    public String getSid() {
        return sid;
    }

    public int getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "AuthResult{" +
                "result=" + result +
                ", enterpriseId=" + enterpriseId +
                ", heartbeat=" + heartbeat +
                ", memberKey=" + memberKey +
                ", serverNum=" + serverNum +
                ", sid='" + sid + '\'' +
                ", errCode=" + errCode +
                '}';
    }
}
