/*
 * Describes one chat room as a row of chat_room_table, keyed by the room number. It has no logic
 * beyond getters, setters and a toString that prints every column, so any rules about these values
 * live in the code that fills them. It does not override equals, so two instances with the same
 * room still compare as different objects.
 */
package com.valmelia.messagepod_display_android.db.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import javax.annotation.Nonnull;

@Entity(tableName = "chat_room_table")
public class ChatRoomDB {

    /**
     * Values for the type column; nothing in this class checks that type is one of them, so any
     * int can be stored.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SECRET = 2;
    public static final int TYPE_AD = 3;
    public static final int TYPE_PRIVATE = 4;

    /**
     * room is a primitive long, so it can never be null and reads as 0 until setRoom is called.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "room")
    private long room;

    @ColumnInfo(name = "clubId")
    private long clubId;

    @ColumnInfo(name = "members")
    private String members;

    @ColumnInfo(name = "type")
    private int type;

    @ColumnInfo(name = "totalMember")
    private int totalMember;

    /**
     * Room has no built-in mapping for Date, so createdAt and updatedAt can be stored only through
     * a Date type converter registered on the database.
     */
    @ColumnInfo(name = "createdAt")
    private Date createdAt;

    @ColumnInfo(name = "updatedAt")
    private Date updatedAt;

    @ColumnInfo(name = "title")
    private String title;

    @ColumnInfo(name = "logType")
    private int logType;

    @ColumnInfo(name = "titleChatId")
    private long titleChatId;

    @ColumnInfo(name = "titleOwner")
    private long titleOwner;

    @ColumnInfo(name = "unread")
    private int unread;

    /**
     * Kept as an int, not a boolean, and nothing here limits it to particular values.
     */
    @ColumnInfo(name = "notiAllow")
    private int notiAllow;

    @ColumnInfo(name = "draftMsg")
    private String draftMsg;

    @ColumnInfo(name = "usrRoomName")
    private String usrRoomName;

    @Nonnull
    public long getRoom() {
        return room;
    }

    public void setRoom(@Nonnull long room) {
        this.room = room;
    }

    public long getClubId() {
        return clubId;
    }

    public void setClubId(long clubId) {
        this.clubId = clubId;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTotalMember() {
        return totalMember;
    }

    public void setTotalMember(int totalMember) {
        this.totalMember = totalMember;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public long getTitleChatId() {
        return titleChatId;
    }

    public void setTitleChatId(long titleChatId) {
        this.titleChatId = titleChatId;
    }

    public long getTitleOwner() {
        return titleOwner;
    }

    public void setTitleOwner(long titleOwner) {
        this.titleOwner = titleOwner;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getNotiAllow() {
        return notiAllow;
    }

    public void setNotiAllow(int notiAllow) {
        this.notiAllow = notiAllow;
    }

    public String getDraftMsg() {
        return draftMsg;
    }

    public void setDraftMsg(String draftMsg) {
        this.draftMsg = draftMsg;
    }

    public String getUsrRoomName() {
        return usrRoomName;
    }

    public void setUsrRoomName(String usrRoomName) {
        this.usrRoomName = usrRoomName;
    }

    /**
     * Prints every column, including draftMsg and members, so the output contains user-entered
     * text.
     */
    @Override
    public String toString() {
        return "ChatRoomDB{" +
                "room=" + room +
                ", clubId=" + clubId +
                ", members='" + members + '\'' +
                ", type=" + type +
                ", totalMember=" + totalMember +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", title='" + title + '\'' +
                ", logType=" + logType +
                ", titleChatId=" + titleChatId +
                ", titleOwner=" + titleOwner +
                ", unread=" + unread +
                ", notiAllow=" + notiAllow +
                ", draftMsg='" + draftMsg + '\'' +
                ", usrRoomName='" + usrRoomName + '\'' +
                '}';
    }
}
