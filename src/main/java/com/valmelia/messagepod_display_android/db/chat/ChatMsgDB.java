/*
 * Holds one chat message both as a row of chat_msg_table and as an Android Parcelable, so the same
 * object moves between the Room database and other components through a Parcel. Two factory
 * methods build rows. One takes an outgoing ReqTalk request and marks the message as loading, with
 * a key taken from the clock. The other takes a received Talk and marks it normal, using the ids
 * from its ChatData. Room fills rows through the no-argument constructor and the setters. The
 * parcel creator uses the full constructor, whose parameter order must match writeToParcel.
 */
package com.valmelia.messagepod_display_android.db.chat;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.valmelia.messagepod_display_android.model.data.chat.ChatData;
import com.valmelia.messagepod_display_android.model.data.chat.FileMsg;
import com.valmelia.messagepod_display_android.model.data.chat.ReqTalk;
import com.valmelia.messagepod_display_android.model.data.chat.Talk;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.Date;

@Entity(tableName = "chat_msg_table")
public class ChatMsgDB  implements Parcelable {

    /**
     * Values kept in status: from(ReqTalk) sets STATUS_LOADING and from(Talk) sets STATUS_NORMAL,
     * while STATUS_FAILED is never set in this class and reaches a row only through setStatus or
     * ChatMsgDao.changeStatusByChatId.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_LOADING = 1;

    /**
     * Primary key, and the DAO inserts with REPLACE, so a second row with the same chatId
     * overwrites the first; locally created messages get the current epoch milliseconds as their
     * key.
     */
    @PrimaryKey
    @ColumnInfo(name = "chatId")
    private long chatId;

    @ColumnInfo(name = "room")
    private long room;

    @ColumnInfo(name = "prevId")
    private long prevId;

    @ColumnInfo(name = "filePrevId")
    private long filePrevId;

    /**
     * For messages of type ChatData.TYPE_FILE this text is JSON, which replaceFileId parses with
     * FileMsg.from.
     */
    @ColumnInfo(name = "msg")
    private String msg; // message text

    /**
     * Filled from ReqTalk.getBody by from(ReqTalk); from(Talk) leaves it null.
     */
    @ColumnInfo(name = "longMsg")
    private String longMsg; // long text message body

    @ColumnInfo(name = "sender")
    private long sender;

    @ColumnInfo(name = "type")
    private int type;

    @ColumnInfo(name = "userCount")
    private int userCount;

    @ColumnInfo(name = "createdAt")
    private long createdAt;

    @ColumnInfo(name = "usrChatPK")
    private String usrChatPK;

    @ColumnInfo(name = "status")
    private int status;

    /**
     * Neither factory sets progress or filePath, so they start at 0 and null; progress is changed
     * in place by ChatMsgDao.updateProgressByChatId.
     */
    @ColumnInfo(name = "progress")
    private int progress;

    @ColumnInfo(name = "filePath")
    private String filePath;


    /**
     * Room reads rows through this constructor and then fills each column with the setters.
     */
    public ChatMsgDB() { }

    @Ignore
    public ChatMsgDB(long chatId, long room, long prevId, long filePrevId, String msg, String longMsg, long sender, int type, int userCount, long createdAt, String usrChatPK, int status, int progress, String filePath) {
        this.chatId = chatId;
        this.room = room;
        this.prevId = prevId;
        this.filePrevId = filePrevId;
        this.msg = msg;
        this.longMsg = longMsg;
        this.sender = sender;
        this.type = type;
        this.userCount = userCount;
        this.createdAt = createdAt;
        this.usrChatPK = usrChatPK;
        this.status = status;
        this.progress = progress;
        this.filePath = filePath;
    }

    /**
     * Builds the row for a message the current user is sending. chatId and createdAt both come
     * from the wall clock in epoch milliseconds, sender is the user key stored in Prefs, and
     * status starts at STATUS_LOADING. prevId, filePrevId and userCount stay 0 because the request
     * supplies none of them.
     */
    public static ChatMsgDB from(ReqTalk reqTalk) {
        ChatMsgDB chatMsgDB = new ChatMsgDB();
        chatMsgDB.setRoom(reqTalk.getRoom());
        chatMsgDB.setChatId(new Date().getTime());
        chatMsgDB.setMsg(reqTalk.getMsg());
        chatMsgDB.setLongMsg(reqTalk.getBody());
        chatMsgDB.setCreatedAt(new Date().getTime());
        chatMsgDB.setType(reqTalk.getType());
        chatMsgDB.setUsrChatPK(reqTalk.getUsrChatPK());
        chatMsgDB.setSender((Long) Prefs.PREF_USER_KEY.get());
        chatMsgDB.setStatus(ChatMsgDB.STATUS_LOADING);
        return chatMsgDB;
    }

    /**
     * Builds the row for a received Talk. room and usrChatPK come from the Talk; ids, text,
     * sender, type, user count and time come from its ChatData; status is STATUS_NORMAL. longMsg,
     * progress and filePath stay at null, 0 and null.
     */
    public static ChatMsgDB from(Talk talk) {
        long room = talk.getRoom();
        ChatData chatData = talk.getChatData();
        ChatMsgDB chatMsgDB = new ChatMsgDB();
        chatMsgDB.setUsrChatPK(talk.getUsrChatPK());
        chatMsgDB.setRoom(room);
        chatMsgDB.setChatId(chatData.getChatId());
        chatMsgDB.setPrevId(chatData.getPrevId());
        chatMsgDB.setFilePrevId(chatData.getFilePrevId());
        chatMsgDB.setMsg(chatData.getMsg());
        chatMsgDB.setSender(chatData.getSender());
        chatMsgDB.setType(chatData.getType());
        chatMsgDB.setUserCount(chatData.getUserCount());
        // createdAt is stored as epoch milliseconds, which is the value the DAO query sorts on, so
        // the Date is converted with getTime.
        chatMsgDB.setCreatedAt(chatData.getCreatedAt().getTime());
        chatMsgDB.setStatus(ChatMsgDB.STATUS_NORMAL);
        return chatMsgDB;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public long getPrevId() {
        return prevId;
    }

    public void setPrevId(long prevId) {
        this.prevId = prevId;
    }

    public long getFilePrevId() {
        return filePrevId;
    }

    public void setFilePrevId(long filePrevId) {
        this.filePrevId = filePrevId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLongMsg() {
        return longMsg;
    }

    public void setLongMsg(String longMsg) {
        this.longMsg = longMsg;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getUsrChatPK() {
        return usrChatPK;
    }

    public void setUsrChatPK(String usrChatPK) {
        this.usrChatPK = usrChatPK;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the message JSON with its file id replaced by id, and only for file messages; any
     * other type gets msg back unchanged. The new JSON is returned, not written back to msg, so
     * this object keeps its old text.
     */
    public String replaceFileId(long id) {
        String json = this.msg;
        // type 20 carries a file message as JSON
        if (this.type == ChatData.TYPE_FILE) {
            FileMsg fileMsg = FileMsg.from(this.msg);
            fileMsg.replaceId(id);
            json = fileMsg.toJsonString();
        }

        return json;
    }

    @Override
    public String toString() {
        return "ChatMsgDB{" +
                "chatId=" + chatId +
                ", room=" + room +
                ", prevId=" + prevId +
                ", filePrevId=" + filePrevId +
                ", msg='" + msg + '\'' +
                ", longMsg='" + longMsg + '\'' +
                ", sender=" + sender +
                ", type=" + type +
                ", userCount=" + userCount +
                ", createdAt=" + createdAt +
                ", usrChatPK='" + usrChatPK + '\'' +
                ", status=" + status +
                ", progress=" + progress +
                ", filePath='" + filePath + '\'' +
                '}';
    }

    /**
     * Two messages are equal when both chatId and createdAt match, and status, progress and the
     * text are ignored, so a row whose status has changed still equals its earlier copy. A null
     * argument gives false.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj != null) {
            ChatMsgDB data = (ChatMsgDB) obj;
            if (data.getChatId() == this.chatId && data.getCreatedAt() == this.createdAt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a message from a Parcel. Both createFromParcel variants read the fields in the same
     * order and ignore the class loader, and that order must stay in step with writeToParcel.
     */
    public static final Parcelable.Creator<ChatMsgDB> CREATOR = new Parcelable.ClassLoaderCreator<ChatMsgDB>() {
        @Override
        public ChatMsgDB createFromParcel(Parcel source, ClassLoader loader) {
            return new ChatMsgDB(source.readLong(),
                                source.readLong(),
                                source.readLong(),
                                source.readLong(),
                                source.readString(),
                                source.readString(),
                                source.readLong(),
                                source.readInt(),
                                source.readInt(),
                                source.readLong(),
                                source.readString(),
                                source.readInt(),
                                source.readInt(),
                                source.readString());
        }

        @Override
        public ChatMsgDB createFromParcel(Parcel source) {
            return new ChatMsgDB(source.readLong(),
                    source.readLong(),
                    source.readLong(),
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readLong(),
                    source.readInt(),
                    source.readInt(),
                    source.readLong(),
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readString());
        }

        @Override
        public ChatMsgDB[] newArray(int i) {
            return new ChatMsgDB[i];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fourteen fields in the constructor's parameter order: four longs, two strings, a
     * long, two ints, a long, a string, two ints and a string. Adding or moving a field means
     * changing this method, the constructor and both readers together.
     */
    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeLong(this.chatId);
        p.writeLong(this.room);
        p.writeLong(this.prevId);
        p.writeLong(this.filePrevId);
        p.writeString(this.msg);
        p.writeString(this.longMsg);
        p.writeLong(this.sender);
        p.writeInt(this.type);
        p.writeInt(this.userCount);
        p.writeLong(this.createdAt);
        p.writeString(this.usrChatPK);
        p.writeInt(this.status);
        p.writeInt(this.progress);
        p.writeString(this.filePath);
    }
}
