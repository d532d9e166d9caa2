/*
 * Implements ChatRoomDao on a RoomDatabase by binding parameters to SQLite statements and copying
 * cursor rows back into ChatRoomDB objects through their setters. Writes go through one insertion
 * adapter or one of four shared statements, and each write runs in its own transaction so a thrown
 * exception rolls it back. The one-shot reads acquire a pooled RoomSQLiteQuery, map all fifteen
 * columns, convert the two date columns through Converters, then close the cursor and release the
 * query in finally. The LiveData read keeps its bound query for its whole life and reruns it
 * whenever the invalidation tracker reports a change to chat_room_table.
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

import com.valmelia.messagepod_display_android.db.Converters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class ChatRoomDao_Impl extends ChatRoomDao {
  /**
   * Every method runs against this one database: its transactions, query executor and invalidation
   * tracker all come from this instance.
   */
  private final RoomDatabase __db;

  /**
   * Shared by insert and bulkInsert; it binds the fifteen columns of a ChatRoomDB into a single
   * INSERT OR REPLACE statement.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChatRoomDB;

  /**
   * Each SharedSQLiteStatement hands out a cached compiled statement through acquire when that
   * statement is free, and a new one otherwise; release marks it free again, so every acquire
   * below is paired with a release in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteChatRoom;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRoomName;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRoomNoti;

  /**
   * The constructor only builds the adapter and statement holders; the SQL in each createQuery is
   * compiled when a statement is first acquired.
   */
  public ChatRoomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatRoomDB = new EntityInsertionAdapter<ChatRoomDB>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 15 in bind below, so adding or reordering
        // a column means shifting every later index. OR REPLACE removes a conflicting row before
        // inserting, so every stored column, including ones the object leaves null, is
        // overwritten.
        return "INSERT OR REPLACE INTO `chat_room_table`(`room`,`clubId`,`members`,`type`,`totalMember`,`createdAt`,`updatedAt`,`title`,`logType`,`titleChatId`,`titleOwner`,`unread`,`notiAllow`,`draftMsg`,`usrRoomName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomDB value) {
        // Primitive fields are bound directly. Strings and converted dates go through a null
        // check, because bindString rejects null, and a null is written as SQL NULL.
        stmt.bindLong(1, value.getRoom());
        stmt.bindLong(2, value.getClubId());
        if (value.getMembers() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMembers());
        }
        stmt.bindLong(4, value.getType());
        stmt.bindLong(5, value.getTotalMember());
        // Dates are stored as the Long returned by Converters.dateToTimestamp. A null result
        // becomes NULL, and the read paths hand that NULL back to Converters.fromTimestamp as a
        // null Long.
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = Converters.dateToTimestamp(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        // Int fields such as logType, unread and notiAllow are widened to long because the
        // statement only binds 64-bit integers.
        stmt.bindLong(9, value.getLogType());
        stmt.bindLong(10, value.getTitleChatId());
        stmt.bindLong(11, value.getTitleOwner());
        stmt.bindLong(12, value.getUnread());
        stmt.bindLong(13, value.getNotiAllow());
        if (value.getDraftMsg() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDraftMsg());
        }
        if (value.getUsrRoomName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUsrRoomName());
        }
      }
    };
    // The four statement holders pair one-to-one with deleteAll, deleteChatRoom, updateRoomName
    // and updateRoomNoti. Their ? placeholders are filled in the order they appear in the SQL.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_room_table";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChatRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_room_table WHERE room = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRoomName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chat_room_table SET usrRoomName = ? WHERE room = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRoomNoti = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chat_room_table SET notiAllow = ? WHERE room = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ChatRoomDB chatRoomDB) {
    // setTransactionSuccessful is reached only if the insert does not throw; otherwise
    // endTransaction in finally rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatRoomDB.insert(chatRoomDB);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkInsert(final List<ChatRoomDB> chatRoomDBList) {
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so if any row throws, none of the rows is kept. An
      // empty list commits with no change.
      __insertionAdapterOfChatRoomDB.insert(chatRoomDBList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction opens and released after endTransaction in
    // finally, so it goes back to its holder on both success and failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count returned here is discarded, so callers cannot tell whether any row
      // was removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteChatRoom(final long roomId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChatRoom.acquire();
    __db.beginTransaction();
    try {
      // A roomId that matches no row deletes nothing and still commits.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, roomId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChatRoom.release(_stmt);
    }
  }

  @Override
  public void updateRoomName(final long roomId, final String roomName) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRoomName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null roomName sets usrRoomName to NULL instead of failing in bindString.
      if (roomName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, roomName);
      }
      // Index 2 is the WHERE room placeholder. Binding follows the order in the SQL text, not the
      // Java parameter order (roomId, roomName).
      _argIndex = 2;
      _stmt.bindLong(_argIndex, roomId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRoomName.release(_stmt);
    }
  }

  @Override
  public void updateRoomNoti(final long roomId, final int notiAllow) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRoomNoti.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // notiAllow is stored as given, with no range check. For example, updateRoomNoti(7, 1) binds
      // 1 to the SET value and 7 to the room filter.
      _stmt.bindLong(_argIndex, notiAllow);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, roomId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRoomNoti.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ChatRoomDB>> getAllLiveChatRooms(final long clubId) {
    // The query is acquired and bound once here, and every recompute of the returned LiveData
    // reuses it, so it cannot be released after a single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_room_table WHERE clubId = ? ORDER BY updatedAt DESC", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, clubId);
    // ComputableLiveData runs compute on the database query executor when the LiveData becomes
    // active, and again after each invalidate().
    return new ComputableLiveData<List<ChatRoomDB>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ChatRoomDB> compute() {
        // The observer is created on the first compute and kept in a field, so later recomputes do
        // not register duplicates.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("chat_room_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // A change to chat_room_table marks the data stale and reruns the whole query, even
              // when the changed rows belong to another club.
              invalidate();
            }
          };
          // The tracker holds this observer only weakly, so the tracker alone does not keep this
          // LiveData reachable.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per run. getColumnIndexOrThrow fails at once
          // if the result lacks a column this mapping expects.
          final int _cursorIndexOfRoom = _cursor.getColumnIndexOrThrow("room");
          final int _cursorIndexOfClubId = _cursor.getColumnIndexOrThrow("clubId");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfTotalMember = _cursor.getColumnIndexOrThrow("totalMember");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfLogType = _cursor.getColumnIndexOrThrow("logType");
          final int _cursorIndexOfTitleChatId = _cursor.getColumnIndexOrThrow("titleChatId");
          final int _cursorIndexOfTitleOwner = _cursor.getColumnIndexOrThrow("titleOwner");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfNotiAllow = _cursor.getColumnIndexOrThrow("notiAllow");
          final int _cursorIndexOfDraftMsg = _cursor.getColumnIndexOrThrow("draftMsg");
          final int _cursorIndexOfUsrRoomName = _cursor.getColumnIndexOrThrow("usrRoomName");
          // The list is sized to the row count up front. A club with no rows yields an empty list,
          // not null.
          final List<ChatRoomDB> _result = new ArrayList<ChatRoomDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatRoomDB _item;
            _item = new ChatRoomDB();
            final long _tmpRoom;
            _tmpRoom = _cursor.getLong(_cursorIndexOfRoom);
            _item.setRoom(_tmpRoom);
            final long _tmpClubId;
            _tmpClubId = _cursor.getLong(_cursorIndexOfClubId);
            _item.setClubId(_tmpClubId);
            final String _tmpMembers;
            _tmpMembers = _cursor.getString(_cursorIndexOfMembers);
            _item.setMembers(_tmpMembers);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final int _tmpTotalMember;
            _tmpTotalMember = _cursor.getInt(_cursorIndexOfTotalMember);
            _item.setTotalMember(_tmpTotalMember);
            final Date _tmpCreatedAt;
            final Long _tmp;
            // isNull is checked before getLong because getLong would read NULL as 0, which would
            // then go to Converters as a timestamp instead of null.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = Converters.fromTimestamp(_tmp);
            _item.setCreatedAt(_tmpCreatedAt);
            final Date _tmpUpdatedAt;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1);
            _item.setUpdatedAt(_tmpUpdatedAt);
            final String _tmpTitle;
            // Text columns need no separate check because getString returns null for SQL NULL.
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final int _tmpLogType;
            _tmpLogType = _cursor.getInt(_cursorIndexOfLogType);
            _item.setLogType(_tmpLogType);
            final long _tmpTitleChatId;
            _tmpTitleChatId = _cursor.getLong(_cursorIndexOfTitleChatId);
            _item.setTitleChatId(_tmpTitleChatId);
            final long _tmpTitleOwner;
            _tmpTitleOwner = _cursor.getLong(_cursorIndexOfTitleOwner);
            _item.setTitleOwner(_tmpTitleOwner);
            final int _tmpUnread;
            _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
            _item.setUnread(_tmpUnread);
            final int _tmpNotiAllow;
            // Int and long columns are read without an isNull check, so a NULL stored there would
            // arrive as 0.
            _tmpNotiAllow = _cursor.getInt(_cursorIndexOfNotiAllow);
            _item.setNotiAllow(_tmpNotiAllow);
            final String _tmpDraftMsg;
            _tmpDraftMsg = _cursor.getString(_cursorIndexOfDraftMsg);
            _item.setDraftMsg(_tmpDraftMsg);
            final String _tmpUsrRoomName;
            _tmpUsrRoomName = _cursor.getString(_cursorIndexOfUsrRoomName);
            _item.setUsrRoomName(_tmpUsrRoomName);
            _result.add(_item);
          }
          // Each run builds a new ArrayList, so observers get a new list instance after every
          // change.
          return _result;
        } finally {
          // Only the cursor is closed here; the bound statement stays open for the next recompute.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<ChatRoomDB> getAllChatRooms(final long clubId) {
    // Runs synchronously on the caller's thread and returns a snapshot that does not update.
    // Room's query call rejects the main thread unless the database allows it.
    final String _sql = "SELECT * FROM chat_room_table WHERE clubId = ? ORDER BY updatedAt DESC";
    // acquire takes a pooled query sized for one argument, which is released in finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, clubId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRoom = _cursor.getColumnIndexOrThrow("room");
      final int _cursorIndexOfClubId = _cursor.getColumnIndexOrThrow("clubId");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfTotalMember = _cursor.getColumnIndexOrThrow("totalMember");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfLogType = _cursor.getColumnIndexOrThrow("logType");
      final int _cursorIndexOfTitleChatId = _cursor.getColumnIndexOrThrow("titleChatId");
      final int _cursorIndexOfTitleOwner = _cursor.getColumnIndexOrThrow("titleOwner");
      final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
      final int _cursorIndexOfNotiAllow = _cursor.getColumnIndexOrThrow("notiAllow");
      final int _cursorIndexOfDraftMsg = _cursor.getColumnIndexOrThrow("draftMsg");
      final int _cursorIndexOfUsrRoomName = _cursor.getColumnIndexOrThrow("usrRoomName");
      final List<ChatRoomDB> _result = new ArrayList<ChatRoomDB>(_cursor.getCount());
      // The list keeps the SQL order, newest updatedAt first. Rows with NULL updatedAt come last,
      // because SQLite sorts NULL below every value and this order is descending.
      while(_cursor.moveToNext()) {
        final ChatRoomDB _item;
        _item = new ChatRoomDB();
        final long _tmpRoom;
        _tmpRoom = _cursor.getLong(_cursorIndexOfRoom);
        _item.setRoom(_tmpRoom);
        final long _tmpClubId;
        _tmpClubId = _cursor.getLong(_cursorIndexOfClubId);
        _item.setClubId(_tmpClubId);
        final String _tmpMembers;
        _tmpMembers = _cursor.getString(_cursorIndexOfMembers);
        _item.setMembers(_tmpMembers);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final int _tmpTotalMember;
        _tmpTotalMember = _cursor.getInt(_cursorIndexOfTotalMember);
        _item.setTotalMember(_tmpTotalMember);
        final Date _tmpCreatedAt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        // The same null-preserving date mapping as the LiveData path: a stored NULL reaches
        // Converters.fromTimestamp as null, not 0.
        _tmpCreatedAt = Converters.fromTimestamp(_tmp);
        _item.setCreatedAt(_tmpCreatedAt);
        final Date _tmpUpdatedAt;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1);
        _item.setUpdatedAt(_tmpUpdatedAt);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final int _tmpLogType;
        _tmpLogType = _cursor.getInt(_cursorIndexOfLogType);
        _item.setLogType(_tmpLogType);
        final long _tmpTitleChatId;
        _tmpTitleChatId = _cursor.getLong(_cursorIndexOfTitleChatId);
        _item.setTitleChatId(_tmpTitleChatId);
        final long _tmpTitleOwner;
        _tmpTitleOwner = _cursor.getLong(_cursorIndexOfTitleOwner);
        _item.setTitleOwner(_tmpTitleOwner);
        final int _tmpUnread;
        _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
        _item.setUnread(_tmpUnread);
        final int _tmpNotiAllow;
        _tmpNotiAllow = _cursor.getInt(_cursorIndexOfNotiAllow);
        _item.setNotiAllow(_tmpNotiAllow);
        final String _tmpDraftMsg;
        _tmpDraftMsg = _cursor.getString(_cursorIndexOfDraftMsg);
        _item.setDraftMsg(_tmpDraftMsg);
        final String _tmpUsrRoomName;
        _tmpUsrRoomName = _cursor.getString(_cursorIndexOfUsrRoomName);
        _item.setUsrRoomName(_tmpUsrRoomName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query is released, and both happen in finally, so the
      // query returns to the pool even if mapping throws.
      _statement.release();
    }
  }

  @Override
  public ChatRoomDB getChatRoom(final long roomId) {
    // Looks up one row by room alone, whatever its clubId.
    final String _sql = "SELECT * FROM chat_room_table WHERE room = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, roomId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRoom = _cursor.getColumnIndexOrThrow("room");
      final int _cursorIndexOfClubId = _cursor.getColumnIndexOrThrow("clubId");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfTotalMember = _cursor.getColumnIndexOrThrow("totalMember");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfLogType = _cursor.getColumnIndexOrThrow("logType");
      final int _cursorIndexOfTitleChatId = _cursor.getColumnIndexOrThrow("titleChatId");
      final int _cursorIndexOfTitleOwner = _cursor.getColumnIndexOrThrow("titleOwner");
      final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
      final int _cursorIndexOfNotiAllow = _cursor.getColumnIndexOrThrow("notiAllow");
      final int _cursorIndexOfDraftMsg = _cursor.getColumnIndexOrThrow("draftMsg");
      final int _cursorIndexOfUsrRoomName = _cursor.getColumnIndexOrThrow("usrRoomName");
      final ChatRoomDB _result;
      // Only the first matching row is mapped. When nothing matches, the method returns null, so
      // callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new ChatRoomDB();
        final long _tmpRoom;
        _tmpRoom = _cursor.getLong(_cursorIndexOfRoom);
        _result.setRoom(_tmpRoom);
        final long _tmpClubId;
        _tmpClubId = _cursor.getLong(_cursorIndexOfClubId);
        _result.setClubId(_tmpClubId);
        final String _tmpMembers;
        _tmpMembers = _cursor.getString(_cursorIndexOfMembers);
        _result.setMembers(_tmpMembers);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final int _tmpTotalMember;
        _tmpTotalMember = _cursor.getInt(_cursorIndexOfTotalMember);
        _result.setTotalMember(_tmpTotalMember);
        final Date _tmpCreatedAt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        // createdAt and updatedAt are the only columns that pass through Converters; every other
        // column maps straight to its setter.
        _tmpCreatedAt = Converters.fromTimestamp(_tmp);
        _result.setCreatedAt(_tmpCreatedAt);
        final Date _tmpUpdatedAt;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1);
        _result.setUpdatedAt(_tmpUpdatedAt);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final int _tmpLogType;
        _tmpLogType = _cursor.getInt(_cursorIndexOfLogType);
        _result.setLogType(_tmpLogType);
        final long _tmpTitleChatId;
        _tmpTitleChatId = _cursor.getLong(_cursorIndexOfTitleChatId);
        _result.setTitleChatId(_tmpTitleChatId);
        final long _tmpTitleOwner;
        _tmpTitleOwner = _cursor.getLong(_cursorIndexOfTitleOwner);
        _result.setTitleOwner(_tmpTitleOwner);
        final int _tmpUnread;
        _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
        _result.setUnread(_tmpUnread);
        final int _tmpNotiAllow;
        _tmpNotiAllow = _cursor.getInt(_cursorIndexOfNotiAllow);
        _result.setNotiAllow(_tmpNotiAllow);
        final String _tmpDraftMsg;
        _tmpDraftMsg = _cursor.getString(_cursorIndexOfDraftMsg);
        _result.setDraftMsg(_tmpDraftMsg);
        final String _tmpUsrRoomName;
        _tmpUsrRoomName = _cursor.getString(_cursorIndexOfUsrRoomName);
        _result.setUsrRoomName(_tmpUsrRoomName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatRoomDB getLatestUpdateChatRoom(final long clubId) {
    // LIMIT 1 over the same order as getAllChatRooms, so the result equals that list's first
    // element. For example, rooms with updatedAt 100 and 250 return the room at 250.
    final String _sql = "SELECT * FROM chat_room_table WHERE clubId = ? ORDER BY updatedAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, clubId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRoom = _cursor.getColumnIndexOrThrow("room");
      final int _cursorIndexOfClubId = _cursor.getColumnIndexOrThrow("clubId");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfTotalMember = _cursor.getColumnIndexOrThrow("totalMember");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfLogType = _cursor.getColumnIndexOrThrow("logType");
      final int _cursorIndexOfTitleChatId = _cursor.getColumnIndexOrThrow("titleChatId");
      final int _cursorIndexOfTitleOwner = _cursor.getColumnIndexOrThrow("titleOwner");
      final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
      final int _cursorIndexOfNotiAllow = _cursor.getColumnIndexOrThrow("notiAllow");
      final int _cursorIndexOfDraftMsg = _cursor.getColumnIndexOrThrow("draftMsg");
      final int _cursorIndexOfUsrRoomName = _cursor.getColumnIndexOrThrow("usrRoomName");
      final ChatRoomDB _result;
      // A club with no rows returns null. If several rows share the top updatedAt value, SQLite
      // picks one of them with no defined tie-break.
      if(_cursor.moveToFirst()) {
        _result = new ChatRoomDB();
        final long _tmpRoom;
        _tmpRoom = _cursor.getLong(_cursorIndexOfRoom);
        _result.setRoom(_tmpRoom);
        final long _tmpClubId;
        _tmpClubId = _cursor.getLong(_cursorIndexOfClubId);
        _result.setClubId(_tmpClubId);
        final String _tmpMembers;
        _tmpMembers = _cursor.getString(_cursorIndexOfMembers);
        _result.setMembers(_tmpMembers);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final int _tmpTotalMember;
        _tmpTotalMember = _cursor.getInt(_cursorIndexOfTotalMember);
        _result.setTotalMember(_tmpTotalMember);
        final Date _tmpCreatedAt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        // A NULL updatedAt is passed on as null here as well, and such a row is returned only when
        // no row in the club has a non-NULL value.
        _tmpCreatedAt = Converters.fromTimestamp(_tmp);
        _result.setCreatedAt(_tmpCreatedAt);
        final Date _tmpUpdatedAt;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1);
        _result.setUpdatedAt(_tmpUpdatedAt);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final int _tmpLogType;
        _tmpLogType = _cursor.getInt(_cursorIndexOfLogType);
        _result.setLogType(_tmpLogType);
        final long _tmpTitleChatId;
        _tmpTitleChatId = _cursor.getLong(_cursorIndexOfTitleChatId);
        _result.setTitleChatId(_tmpTitleChatId);
        final long _tmpTitleOwner;
        _tmpTitleOwner = _cursor.getLong(_cursorIndexOfTitleOwner);
        _result.setTitleOwner(_tmpTitleOwner);
        final int _tmpUnread;
        _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
        _result.setUnread(_tmpUnread);
        final int _tmpNotiAllow;
        _tmpNotiAllow = _cursor.getInt(_cursorIndexOfNotiAllow);
        _result.setNotiAllow(_tmpNotiAllow);
        final String _tmpDraftMsg;
        _tmpDraftMsg = _cursor.getString(_cursorIndexOfDraftMsg);
        _result.setDraftMsg(_tmpDraftMsg);
        final String _tmpUsrRoomName;
        _tmpUsrRoomName = _cursor.getString(_cursorIndexOfUsrRoomName);
        _result.setUsrRoomName(_tmpUsrRoomName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed on every exit, including the null result and any
      // exception during mapping.
      _cursor.close();
      _statement.release();
    }
  }
}
