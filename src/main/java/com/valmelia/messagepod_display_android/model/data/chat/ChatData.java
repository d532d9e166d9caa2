/*
 * One chat message: id, previous-message links, text, sender key, type, room user count and
 * creation time. The TYPE_ constants list the message types. The full constructor fills every
 * field. The short one makes a message with only text, type, a random id and the current time.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

import java.util.Date;
import java.util.Random;

public class ChatData {
    /**
     * Plain, long and sticker messages plus a deleted marker; 10 and 11 are join and leave events,
     * 20 is a file or image.
     */
    public static final int TYPE_MESSAGE         = 1;  // 일반메세지
    public static final int TYPE_LONG_MESSAGE    = 2;  // 장문메세지
    public static final int TYPE_STICKER         = 3;  // 스티커
    public static final int TYPE_DELETE          = 4;  // 삭제된 메세지

    public static final int TYPE_INVITE          = 10; // 초대
    public static final int TYPE_LEAVE           = 11; // 퇴장



    public static final int TYPE_FILE           = 20; // 파일/이미지


    private long chatId;
    private long prevId;
    private long filePrevId;
    private String msg;
    private long sender;            // 보낸사람 MemberKey
    private int type;
    /**
     * Only set by the full constructor; the short one leaves it 0.
     */
    private int userCount;          // 시스템메시지 발생시 현재 채팅방 유저카운트
    private Date createdAt;

    public ChatData(long chatId, long prevId,long filePrevId, String msg, long sender, int type, int userCount, Date createdAt) {
        this.chatId = chatId;
        this.prevId = prevId;
        this.filePrevId = filePrevId;
        this.msg = msg;
        this.sender = sender;
        this.type = type;
        this.userCount = userCount;
        this.createdAt = createdAt;
    }

    /**
     * Leaves prevId, filePrevId, sender and userCount at 0.
     */
    public ChatData(String msg, int type) {
        // The id is a random int, so it may be negative.
        this.chatId =  new Random().nextInt();
        this.msg = msg;
        this.type = type;
        // Creation time is the moment of construction, not a server time.
        this.createdAt = new Date();
    }

    public long getChatId() {
        return chatId;
    }

    public long getPrevId() {
        return prevId;
    }

    public long getFilePrevId() {
        return filePrevId;
    }

    /**
     * The text is the only field that can change after construction.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public long getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public int getUserCount() {
        return userCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "ChatData{"
                + "chatId=" + chatId
                + ", prevId=" + prevId
                + ", filePrevId=" + filePrevId
                + ", msg='" + msg + '\''
                + ", sender=" + sender
                + ", type=" + type
                + ", userCount=" + userCount
                + ", createdAt=" + createdAt
                + '}';
    }

}
