/*
 * Concrete Room database behind DatabaseHelper: Room's builder instantiates it, and it supplies
 * the SQLite open helper, the invalidation tracker, a bulk clear and lazily created DAO
 * singletons. createOpenHelper wires a RoomOpenHelper whose delegate creates all tables on a fresh
 * file, checks the schema after migrations, and forwards create and open events to the callbacks
 * registered on the builder. The same five table names appear in createAllTables, dropAllTables,
 * validateMigration, createInvalidationTracker and clearAllTables, so adding or renaming a table
 * means changing every one of these together and bumping the version in both DatabaseHelper and
 * the delegate.
 */
package com.valmelia.messagepod_display_android.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.valmelia.messagepod_display_android.db.chat.ChatMsgDao;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDao_Impl;
import com.valmelia.messagepod_display_android.db.chat.ChatRoomDao;
import com.valmelia.messagepod_display_android.db.chat.ChatRoomDao_Impl;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDao;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDao_Impl;
import com.valmelia.messagepod_display_android.db.group.GroupDao;
import com.valmelia.messagepod_display_android.db.group.GroupDao_Impl;
import com.valmelia.messagepod_display_android.db.memebr.MemberDao;
import com.valmelia.messagepod_display_android.db.memebr.MemberDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class DatabaseHelper_Impl extends DatabaseHelper {
  /**
   * Each DAO field starts null and is filled at most once by its getter below; volatile lets the
   * unsynchronized first read in those getters see a DAO fully built by another thread.
   */
  private volatile ChatRoomDao _chatRoomDao;

  private volatile ChatMsgDao _chatMsgDao;

  private volatile GroupDao _groupDao;

  private volatile MemberDao _memberDao;

  private volatile GigaPodDao _gigaPodDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's schema version 2 must equal the version in DatabaseHelper's @Database
    // annotation. The two strings after the delegate are the identity hash and legacy hash
    // RoomOpenHelper compares against the value stored in room_master_table; a mismatch means the
    // file's schema differs from what this class expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes each statement a no-op when the table is already there, so running
        // this set twice does not fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_room_table` (`room` INTEGER NOT NULL, `clubId` INTEGER NOT NULL, `members` TEXT, `type` INTEGER NOT NULL, `totalMember` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER, `title` TEXT, `logType` INTEGER NOT NULL, `titleChatId` INTEGER NOT NULL, `titleOwner` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `notiAllow` INTEGER NOT NULL, `draftMsg` TEXT, `usrRoomName` TEXT, PRIMARY KEY(`room`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_msg_table` (`chatId` INTEGER NOT NULL, `room` INTEGER NOT NULL, `prevId` INTEGER NOT NULL, `filePrevId` INTEGER NOT NULL, `msg` TEXT, `longMsg` TEXT, `sender` INTEGER NOT NULL, `type` INTEGER NOT NULL, `userCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `usrChatPK` TEXT, `status` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `filePath` TEXT, PRIMARY KEY(`chatId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `parentId` INTEGER NOT NULL, `userName` TEXT, `parentName` TEXT, `depth` INTEGER NOT NULL, `position` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `member_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `memberId` INTEGER NOT NULL, `pos` INTEGER NOT NULL, `name` TEXT, `roleName` TEXT, `rankName` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `giga_pod_table` (`itemId` TEXT NOT NULL, `fileName` TEXT, `fileSize` TEXT, PRIMARY KEY(`itemId`))");
        // room_master_table holds a single row with id 42 whose identity_hash must be the same
        // string passed as the first hash to RoomOpenHelper below; INSERT OR REPLACE keeps it to
        // that one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7959422dc41ca6fdc7dcd6f1d54cadbc\")");
      }

      // Drops only the five entity tables; room_master_table is left in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `chat_room_table`");
        _db.execSQL("DROP TABLE IF EXISTS `chat_msg_table`");
        _db.execSQL("DROP TABLE IF EXISTS `group_table`");
        _db.execSQL("DROP TABLE IF EXISTS `member_table`");
        _db.execSQL("DROP TABLE IF EXISTS `giga_pod_table`");
      }

      // Runs only when the database file is first created; each registered callback gets onCreate,
      // and DatabaseHelper's callback keeps the default onCreate, so nothing app-specific happens
      // here.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase and the invalidation tracker are set up before user callbacks run, so a callback
      // such as DatabaseHelper's onOpen logger already sees a working database with change
      // tracking in place.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // After migrations run, each table's actual schema read from the file is compared with the
      // expected one, table by table in the same order as createAllTables; the first mismatch
      // throws with both descriptions, and the open fails.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The map's initial capacity equals the column count, 15 for chat_room_table.
        final HashMap<String, TableInfo.Column> _columnsChatRoomTable = new HashMap<String, TableInfo.Column>(15);
        // Arguments are name, SQLite type, NOT NULL flag and primary key position; room is 1
        // because it is the sole primary key column, and every other column gets 0. Nullable
        // columns such as createdAt here carry false.
        _columnsChatRoomTable.put("room", new TableInfo.Column("room", "INTEGER", true, 1));
        _columnsChatRoomTable.put("clubId", new TableInfo.Column("clubId", "INTEGER", true, 0));
        _columnsChatRoomTable.put("members", new TableInfo.Column("members", "TEXT", false, 0));
        _columnsChatRoomTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsChatRoomTable.put("totalMember", new TableInfo.Column("totalMember", "INTEGER", true, 0));
        _columnsChatRoomTable.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0));
        _columnsChatRoomTable.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0));
        _columnsChatRoomTable.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsChatRoomTable.put("logType", new TableInfo.Column("logType", "INTEGER", true, 0));
        _columnsChatRoomTable.put("titleChatId", new TableInfo.Column("titleChatId", "INTEGER", true, 0));
        _columnsChatRoomTable.put("titleOwner", new TableInfo.Column("titleOwner", "INTEGER", true, 0));
        _columnsChatRoomTable.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0));
        _columnsChatRoomTable.put("notiAllow", new TableInfo.Column("notiAllow", "INTEGER", true, 0));
        _columnsChatRoomTable.put("draftMsg", new TableInfo.Column("draftMsg", "TEXT", false, 0));
        _columnsChatRoomTable.put("usrRoomName", new TableInfo.Column("usrRoomName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRoomTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatRoomTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatRoomTable = new TableInfo("chat_room_table", _columnsChatRoomTable, _foreignKeysChatRoomTable, _indicesChatRoomTable);
        // TableInfo.read inspects the live file, so a column missing, retyped or with a changed
        // NOT NULL flag makes equals false.
        final TableInfo _existingChatRoomTable = TableInfo.read(_db, "chat_room_table");
        if (! _infoChatRoomTable.equals(_existingChatRoomTable)) {
          throw new IllegalStateException("Migration didn't properly handle chat_room_table(com.valmelia.messagepod_display_android.db.chat.ChatRoomDB).\n"
                  + " Expected:\n" + _infoChatRoomTable + "\n"
                  + " Found:\n" + _existingChatRoomTable);
        }
        final HashMap<String, TableInfo.Column> _columnsChatMsgTable = new HashMap<String, TableInfo.Column>(14);
        _columnsChatMsgTable.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 1));
        _columnsChatMsgTable.put("room", new TableInfo.Column("room", "INTEGER", true, 0));
        _columnsChatMsgTable.put("prevId", new TableInfo.Column("prevId", "INTEGER", true, 0));
        _columnsChatMsgTable.put("filePrevId", new TableInfo.Column("filePrevId", "INTEGER", true, 0));
        _columnsChatMsgTable.put("msg", new TableInfo.Column("msg", "TEXT", false, 0));
        _columnsChatMsgTable.put("longMsg", new TableInfo.Column("longMsg", "TEXT", false, 0));
        _columnsChatMsgTable.put("sender", new TableInfo.Column("sender", "INTEGER", true, 0));
        _columnsChatMsgTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsChatMsgTable.put("userCount", new TableInfo.Column("userCount", "INTEGER", true, 0));
        _columnsChatMsgTable.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsChatMsgTable.put("usrChatPK", new TableInfo.Column("usrChatPK", "TEXT", false, 0));
        _columnsChatMsgTable.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsChatMsgTable.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0));
        _columnsChatMsgTable.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMsgTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMsgTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatMsgTable = new TableInfo("chat_msg_table", _columnsChatMsgTable, _foreignKeysChatMsgTable, _indicesChatMsgTable);
        final TableInfo _existingChatMsgTable = TableInfo.read(_db, "chat_msg_table");
        if (! _infoChatMsgTable.equals(_existingChatMsgTable)) {
          throw new IllegalStateException("Migration didn't properly handle chat_msg_table(com.valmelia.messagepod_display_android.db.chat.ChatMsgDB).\n"
                  + " Expected:\n" + _infoChatMsgTable + "\n"
                  + " Found:\n" + _existingChatMsgTable);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupTable = new HashMap<String, TableInfo.Column>(7);
        // id is the AUTOINCREMENT primary key from createAllTables; the schema check records it
        // only as an INTEGER NOT NULL column at key position 1.
        _columnsGroupTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGroupTable.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0));
        _columnsGroupTable.put("parentId", new TableInfo.Column("parentId", "INTEGER", true, 0));
        _columnsGroupTable.put("userName", new TableInfo.Column("userName", "TEXT", false, 0));
        _columnsGroupTable.put("parentName", new TableInfo.Column("parentName", "TEXT", false, 0));
        _columnsGroupTable.put("depth", new TableInfo.Column("depth", "INTEGER", true, 0));
        _columnsGroupTable.put("position", new TableInfo.Column("position", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupTable = new TableInfo("group_table", _columnsGroupTable, _foreignKeysGroupTable, _indicesGroupTable);
        final TableInfo _existingGroupTable = TableInfo.read(_db, "group_table");
        if (! _infoGroupTable.equals(_existingGroupTable)) {
          throw new IllegalStateException("Migration didn't properly handle group_table(com.valmelia.messagepod_display_android.db.group.GroupDB).\n"
                  + " Expected:\n" + _infoGroupTable + "\n"
                  + " Found:\n" + _existingGroupTable);
        }
        final HashMap<String, TableInfo.Column> _columnsMemberTable = new HashMap<String, TableInfo.Column>(7);
        _columnsMemberTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMemberTable.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0));
        _columnsMemberTable.put("memberId", new TableInfo.Column("memberId", "INTEGER", true, 0));
        _columnsMemberTable.put("pos", new TableInfo.Column("pos", "INTEGER", true, 0));
        _columnsMemberTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMemberTable.put("roleName", new TableInfo.Column("roleName", "TEXT", false, 0));
        _columnsMemberTable.put("rankName", new TableInfo.Column("rankName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemberTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemberTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemberTable = new TableInfo("member_table", _columnsMemberTable, _foreignKeysMemberTable, _indicesMemberTable);
        final TableInfo _existingMemberTable = TableInfo.read(_db, "member_table");
        if (! _infoMemberTable.equals(_existingMemberTable)) {
          throw new IllegalStateException("Migration didn't properly handle member_table(com.valmelia.messagepod_display_android.db.memebr.MemberDB).\n"
                  + " Expected:\n" + _infoMemberTable + "\n"
                  + " Found:\n" + _existingMemberTable);
        }
        // These three columns must match both createAllTables and DatabaseHelper's MIGRATION_1_2,
        // since an upgraded file is checked against them.
        final HashMap<String, TableInfo.Column> _columnsGigaPodTable = new HashMap<String, TableInfo.Column>(3);
        _columnsGigaPodTable.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 1));
        _columnsGigaPodTable.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0));
        _columnsGigaPodTable.put("fileSize", new TableInfo.Column("fileSize", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGigaPodTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGigaPodTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGigaPodTable = new TableInfo("giga_pod_table", _columnsGigaPodTable, _foreignKeysGigaPodTable, _indicesGigaPodTable);
        final TableInfo _existingGigaPodTable = TableInfo.read(_db, "giga_pod_table");
        if (! _infoGigaPodTable.equals(_existingGigaPodTable)) {
          throw new IllegalStateException("Migration didn't properly handle giga_pod_table(com.valmelia.messagepod_display_android.db.gigapod.GigaPodDB).\n"
                  + " Expected:\n" + _infoGigaPodTable + "\n"
                  + " Found:\n" + _existingGigaPodTable);
        }
      }
    }, "7959422dc41ca6fdc7dcd6f1d54cadbc", "f8a3a90ab9248bb9a06e824db8acdb20");
    // The file name comes from the builder configuration, which DatabaseHelper.onCreate sets to
    // DB_NAME unless a name is given.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory builds the actual SQLiteOpenHelper; the RoomOpenHelper callback above
    // drives table creation, migrations and validation whenever it opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only writes to the listed tables notify observers, so a table left out here would never
    // trigger change notifications.
    return new InvalidationTracker(this, "chat_room_table","chat_msg_table","group_table","member_table","giga_pod_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, so callers must clear from a background thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction; if any statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `chat_room_table`");
      _db.execSQL("DELETE FROM `chat_msg_table`");
      // group_table and member_table use AUTOINCREMENT, so SQLite keeps their sequence counters
      // after DELETE; for example, if the last group row had id 50, the next insert after clearing
      // gets 51, not 1.
      _db.execSQL("DELETE FROM `group_table`");
      _db.execSQL("DELETE FROM `member_table`");
      _db.execSQL("DELETE FROM `giga_pod_table`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even after a failure, so the transaction never stays open.
      super.endTransaction();
      // The full checkpoint folds the write-ahead log back into the main file before VACUUM
      // rebuilds it to reclaim space. VACUUM cannot run inside a transaction, so it is skipped
      // when the caller had already opened an outer one, leaving the rows deleted but the file
      // unshrunk.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the fast path returns the cached DAO without locking; otherwise the
   * check is repeated under the database's monitor, so concurrent first callers still get one
   * shared ChatRoomDao_Impl for this database instance.
   */
  @Override
  public ChatRoomDao chatRoomDao() {
    if (_chatRoomDao != null) {
      return _chatRoomDao;
    } else {
      synchronized(this) {
        if(_chatRoomDao == null) {
          _chatRoomDao = new ChatRoomDao_Impl(this);
        }
        // Returns inside the lock so the value read is the one this block or a racing thread
        // assigned.
        return _chatRoomDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern as chatRoomDao, for ChatMsgDao_Impl.
   */
  @Override
  public ChatMsgDao chatMsgDao() {
    if (_chatMsgDao != null) {
      return _chatMsgDao;
    } else {
      synchronized(this) {
        if(_chatMsgDao == null) {
          _chatMsgDao = new ChatMsgDao_Impl(this);
        }
        return _chatMsgDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern, for GroupDao_Impl.
   */
  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern, for MemberDao_Impl.
   */
  @Override
  public MemberDao memberDao() {
    if (_memberDao != null) {
      return _memberDao;
    } else {
      synchronized(this) {
        if(_memberDao == null) {
          _memberDao = new MemberDao_Impl(this);
        }
        return _memberDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern, for GigaPodDao_Impl, whose table exists only from schema
   * version 2.
   */
  @Override
  public GigaPodDao gigaPodDao() {
    if (_gigaPodDao != null) {
      return _gigaPodDao;
    } else {
      synchronized(this) {
        if(_gigaPodDao == null) {
          _gigaPodDao = new GigaPodDao_Impl(this);
        }
        return _gigaPodDao;
      }
    }
  }
}
