/*
 * Declares the Room operations on chat_room_table. Inserts replace a conflicting row, while
 * deletes and single-column updates match on room. Reads filter by clubId and order by newest
 * updatedAt first, returning an observable LiveData list, a one-shot list, one room by id or only
 * the latest room.
 */
package com.valmelia.messagepod_display_android.db.chat;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class ChatRoomDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(ChatRoomDB chatRoomDB);

    /**
     * Rows are written in list order, so when two entries conflict the later one is what remains
     * stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void bulkInsert(List<ChatRoomDB> chatRoomDBList);

    @Query("DELETE FROM chat_room_table")
    public abstract void deleteAll();

    @Query("DELETE FROM chat_room_table WHERE room = :roomId")
    public abstract void deleteChatRoom(long roomId);

    @Query("UPDATE chat_room_table SET usrRoomName = :roomName WHERE room = :roomId")
    public abstract void updateRoomName(long roomId, String roomName);

    @Query("UPDATE chat_room_table SET notiAllow = :notiAllow WHERE room = :roomId")
    public abstract void updateRoomNoti(long roomId, int notiAllow);

    @Query("SELECT * FROM chat_room_table WHERE clubId = :clubId ORDER BY updatedAt DESC")
    public abstract LiveData<List<ChatRoomDB>> getAllLiveChatRooms(long clubId);

    @Query("SELECT * FROM chat_room_table WHERE clubId = :clubId ORDER BY updatedAt DESC")
    public abstract List<ChatRoomDB> getAllChatRooms(long clubId);

    /**
     * Null when no row has this room value.
     */
    @Query("SELECT * FROM chat_room_table WHERE room = :roomId")
    public abstract ChatRoomDB getChatRoom(long roomId);

    /**
     * Uses the same filter and order as getAllChatRooms but keeps only the first row, and gives
     * null when the club has no rows.
     */
    @Query("SELECT * FROM chat_room_table WHERE clubId = :clubId ORDER BY updatedAt DESC LIMIT 1")
    public abstract ChatRoomDB getLatestUpdateChatRoom(long clubId);
}
