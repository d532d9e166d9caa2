/*
 * Implements ChatMsgDao on a RoomDatabase by binding values into precompiled SQL. Inserts go
 * through one insertion adapter that maps all fourteen ChatMsgDB fields to INSERT OR REPLACE
 * placeholders. Delete, status and progress updates each borrow a shared statement, bind their
 * arguments and release it afterwards. Every write runs in a transaction that is marked successful
 * only after the statement runs, so an exception rolls it back. The list query returns LiveData
 * that re-reads the whole table whenever the invalidation tracker reports a change to
 * chat_msg_table.
 */
package com.valmelia.messagepod_display_android.db.chat;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ChatMsgDao_Impl extends ChatMsgDao {
  private final RoomDatabase __db;

  /**
   * insert and bulkInsert share this one adapter, so both use the same column order and the same
   * REPLACE behaviour.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChatMsgDB;

  /**
   * Each shared statement is compiled once and reused: acquire hands it out and release returns
   * it, so every caller releases it in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfChangeStatusByChatId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateProgressByChatId;

  public ChatMsgDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMsgDB = new EntityInsertionAdapter<ChatMsgDB>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the placeholder numbers 1 to 14 that bind uses below, and OR
        // REPLACE removes any existing row with the same chatId before writing the new one.
        return "INSERT OR REPLACE INTO `chat_msg_table`(`chatId`,`room`,`prevId`,`filePrevId`,`msg`,`longMsg`,`sender`,`type`,`userCount`,`createdAt`,`usrChatPK`,`status`,`progress`,`filePath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMsgDB value) {
        stmt.bindLong(1, value.getChatId());
        stmt.bindLong(2, value.getRoom());
        stmt.bindLong(3, value.getPrevId());
        stmt.bindLong(4, value.getFilePrevId());
        // String columns may be null, so a null value is bound as SQL NULL instead of being passed
        // to bindString; the primitive fields are always bound as numbers.
        if (value.getMsg() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMsg());
        }
        if (value.getLongMsg() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLongMsg());
        }
        stmt.bindLong(7, value.getSender());
        // int fields are widened to long because SQLite integers are all bound through bindLong.
        stmt.bindLong(8, value.getType());
        stmt.bindLong(9, value.getUserCount());
        stmt.bindLong(10, value.getCreatedAt());
        if (value.getUsrChatPK() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUsrChatPK());
        }
        stmt.bindLong(12, value.getStatus());
        stmt.bindLong(13, value.getProgress());
        if (value.getFilePath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getFilePath());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_msg_table WHERE chatId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfChangeStatusByChatId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chat_msg_table SET status = ? WHERE chatId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressByChatId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chat_msg_table SET progress = ? WHERE chatId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(ChatMsgDB chat) {
    // endTransaction commits only if setTransactionSuccessful has run, so an exception thrown by
    // the adapter leaves the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatMsgDB.insert(chat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkInsert(List<ChatMsgDB> list) {
    __db.beginTransaction();
    try {
      // The whole list is written in a single transaction, so either every row is stored or none
      // is; an empty list commits nothing.
      __insertionAdapterOfChatMsgDB.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInTransaction(List<Long> chatIdList) {
    __db.beginTransaction();
    try {
      // super loops over the list and calls this class's delete, and each delete opens a
      // transaction nested inside this one; with Android's nested transactions, all the deletions
      // commit together when this outer one ends.
      super.deleteInTransaction(chatIdList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(long chatId) {
    // The statement is acquired before the transaction and released in the finally, so it goes
    // back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, chatId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void changeStatusByChatId(long chatId, int status) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfChangeStatusByChatId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Placeholder 1 is status because SET status = ? comes before WHERE chatId = ? in the SQL;
      // for example, changeStatusByChatId(1700, 1) binds 1 first and then 1700.
      _stmt.bindLong(_argIndex, status);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, chatId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfChangeStatusByChatId.release(_stmt);
    }
  }

  @Override
  public void updateProgressByChatId(long chatId, int progress) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgressByChatId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, progress);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, chatId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateProgressByChatId.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ChatMsgDB>> getAllChatMsgLiveData() {
    final String _sql = "SELECT * FROM chat_msg_table ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ChatMsgDB>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ChatMsgDB> compute() {
        // The observer is created on the first compute only and registered weakly, so the tracker
        // does not keep this LiveData alive; any change to chat_msg_table calls invalidate, which
        // schedules another compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("chat_msg_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up once per run, not once per row, and getColumnIndexOrThrow
          // throws if a column is missing from the result.
          final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
          final int _cursorIndexOfRoom = _cursor.getColumnIndexOrThrow("room");
          final int _cursorIndexOfPrevId = _cursor.getColumnIndexOrThrow("prevId");
          final int _cursorIndexOfFilePrevId = _cursor.getColumnIndexOrThrow("filePrevId");
          final int _cursorIndexOfMsg = _cursor.getColumnIndexOrThrow("msg");
          final int _cursorIndexOfLongMsg = _cursor.getColumnIndexOrThrow("longMsg");
          final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfUserCount = _cursor.getColumnIndexOrThrow("userCount");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfUsrChatPK = _cursor.getColumnIndexOrThrow("usrChatPK");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
          // Sized to the row count so the list does not grow while it is being filled.
          final List<ChatMsgDB> _result = new ArrayList<ChatMsgDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatMsgDB _item;
            // Each row is rebuilt through the no-argument constructor and the setters; NULL text
            // columns come back as null strings.
            _item = new ChatMsgDB();
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            _item.setChatId(_tmpChatId);
            final long _tmpRoom;
            _tmpRoom = _cursor.getLong(_cursorIndexOfRoom);
            _item.setRoom(_tmpRoom);
            final long _tmpPrevId;
            _tmpPrevId = _cursor.getLong(_cursorIndexOfPrevId);
            _item.setPrevId(_tmpPrevId);
            final long _tmpFilePrevId;
            _tmpFilePrevId = _cursor.getLong(_cursorIndexOfFilePrevId);
            _item.setFilePrevId(_tmpFilePrevId);
            final String _tmpMsg;
            _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
            _item.setMsg(_tmpMsg);
            final String _tmpLongMsg;
            _tmpLongMsg = _cursor.getString(_cursorIndexOfLongMsg);
            _item.setLongMsg(_tmpLongMsg);
            final long _tmpSender;
            _tmpSender = _cursor.getLong(_cursorIndexOfSender);
            _item.setSender(_tmpSender);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final int _tmpUserCount;
            _tmpUserCount = _cursor.getInt(_cursorIndexOfUserCount);
            _item.setUserCount(_tmpUserCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item.setCreatedAt(_tmpCreatedAt);
            final String _tmpUsrChatPK;
            _tmpUsrChatPK = _cursor.getString(_cursorIndexOfUsrChatPK);
            _item.setUsrChatPK(_tmpUsrChatPK);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            _item.setProgress(_tmpProgress);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item.setFilePath(_tmpFilePath);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if reading a row throws.
          _cursor.close();
        }
      }

      // Returns the acquired query object to Room's shared pool when this LiveData source is
      // garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
