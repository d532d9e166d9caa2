package com.valmelia.messagepod_display_android.model.data.chat;

public class GetMobileAlarm {

    /**
     * STATUS_ALL (3) equals STATUS_CHAT (1) plus STATUS_NOTI (2).
     */
    public static final int STATUS_ALL_OFF = 0;

    public static final int STATUS_CHAT = 1;  //채팅방 푸시
    public static final int STATUS_NOTI = 2;  //전사공지 및 개별공지 푸시

    public static final int STATUS_ALL = 3; //푸시알림 모두 켬

    public int status;
    public int preview; // 푸시 메세지 미리 보기 :0:off/1:on

    @Override
    public String toString() {
        // preview is labelled "prev" in this output.
        return "GetMobileAlarm{" +
                "status=" + status +
                ", prev=" + preview +
                '}';
    }
}
