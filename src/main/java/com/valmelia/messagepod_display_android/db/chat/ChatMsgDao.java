/*
 * Declares the Room operations on chat_msg_table: replacing inserts of one message or a list of
 * them, deletes by chatId (singly or for a whole list in one transaction), in-place updates of
 * status and progress, and an observable list of all messages ordered by createdAt.
 */
package com.valmelia.messagepod_display_android.db.chat;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public abstract class ChatMsgDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(ChatMsgDB chat);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void bulkInsert(List<ChatMsgDB> list);

    @Transaction
    public void deleteInTransaction(List<Long> chatIdList) {
        for (Long chatId : chatIdList) {
            delete(chatId);
        }
    }

    @Query("DELETE FROM chat_msg_table WHERE chatId = :chatId")
    public abstract void delete(long chatId);

    @Query("UPDATE chat_msg_table SET status = :status WHERE chatId = :chatId")
    public abstract void changeStatusByChatId(long chatId, int status);

    @Query("UPDATE chat_msg_table SET progress = :progress WHERE chatId = :chatId")
    public abstract void updateProgressByChatId(long chatId, int progress);

    @Query("SELECT * FROM chat_msg_table ORDER BY createdAt")
    public abstract LiveData<List<ChatMsgDB>> getAllChatMsgLiveData();

}
