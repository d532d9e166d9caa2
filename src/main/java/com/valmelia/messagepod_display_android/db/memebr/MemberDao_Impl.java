/*
 * Implements MemberDao against a RoomDatabase. Every write runs inside a transaction on __db that
 * commits only when setTransactionSuccessful is reached. Every read binds its arguments, runs the
 * query, maps each row to a MemberDB, and then closes the cursor and releases the statement. The
 * constructor builds the insertion adapter and the delete statement once, and each call reuses
 * them. Reads find columns by name, so the column order in member_table does not matter, but a
 * missing column makes getColumnIndexOrThrow throw.
 */
package com.valmelia.messagepod_display_android.db.memebr;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MemberDao_Impl extends MemberDao {
    // Database that every query and transaction in this class runs against.
    private final RoomDatabase __db;

    // Binds a MemberDB to the INSERT statement; both insert overloads share it.
    private final EntityInsertionAdapter __insertionAdapterOfMemberDB;

    // Holds one compiled DELETE statement, which acquire and release let each delete call reuse.
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public MemberDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMemberDB = new EntityInsertionAdapter<MemberDB>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR ABORT makes a constraint violation throw and undoes only this
                // statement; nullif binds an id of 0 as NULL rather than 0; the seven placeholders
                // map in order to bind indexes 1 to 7.
                return "INSERT OR ABORT INTO `member_table`(`id`,`groupId`,`memberId`,`pos`,`name`,`roleName`,`rankName`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MemberDB value) {
                // Indexes start at 1 and follow the column list in createQuery, so reordering one
                // side without the other stores values in the wrong columns.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getGroupId());
                stmt.bindLong(3, value.getMemberId());
                stmt.bindLong(4, value.getPos());
                // A null string needs bindNull, because bindString rejects null; the same check
                // repeats for roleName and rankName.
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                if (value.getRoleName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getRoleName());
                }
                if (value.getRankName() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getRankName());
                }
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so it removes every row in the table.
                final String _query = "DELETE FROM member_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(MemberDB member) {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the row back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMemberDB.insert(member);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(List<MemberDB> members) {
        // All rows of the list commit together or not at all: an exception on the third of five
        // rows also rolls back the first two.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMemberDB.insert(members);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void bulkInsert(List<MemberDB> members) {
        // Opens an outer transaction around MemberDao.bulkInsert, which calls insert(List) and so
        // opens a nested one; nothing commits until this outer transaction is also marked
        // successful.
        __db.beginTransaction();
        try {
            super.bulkInsert(members);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete() {
        // Acquired before the transaction begins and released in finally after it ends, so the
        // shared statement is handed back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public List<MemberDB> getAllMembers() {
        // Sorted by name ascending; in SQLite's ordering, rows with a NULL name come first.
        final String _sql = "SELECT * FROM member_table ORDER BY name ASC";
        // The 0 is the count of bound arguments, since this query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once, before the loop, rather than once per row.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfMemberId = _cursor.getColumnIndexOrThrow("memberId");
            final int _cursorIndexOfPos = _cursor.getColumnIndexOrThrow("pos");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfRoleName = _cursor.getColumnIndexOrThrow("roleName");
            final int _cursorIndexOfRankName = _cursor.getColumnIndexOrThrow("rankName");
            // getCount presizes the list to the row count; an empty table gives an empty list,
            // never null.
            final List<MemberDB> _result = new ArrayList<MemberDB>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MemberDB _item;
                final long _tmpGroupId;
                _tmpGroupId = _cursor.getLong(_cursorIndexOfGroupId);
                final long _tmpMemberId;
                _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
                final int _tmpPos;
                _tmpPos = _cursor.getInt(_cursorIndexOfPos);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpRoleName;
                _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
                final String _tmpRankName;
                _tmpRankName = _cursor.getString(_cursorIndexOfRankName);
                // The constructor takes every column except id, which is set afterwards through
                // setId.
                _item = new MemberDB(_tmpGroupId,_tmpMemberId,_tmpPos,_tmpName,_tmpRoleName,_tmpRankName);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and releases the statement even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public MemberDB getMember(long memberKey) {
        // Matches on the memberId column, not on the id key column.
        final String _sql = "SELECT * FROM member_table WHERE memberId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Binds memberKey to the query's single placeholder at index 1.
        _statement.bindLong(_argIndex, memberKey);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfMemberId = _cursor.getColumnIndexOrThrow("memberId");
            final int _cursorIndexOfPos = _cursor.getColumnIndexOrThrow("pos");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfRoleName = _cursor.getColumnIndexOrThrow("roleName");
            final int _cursorIndexOfRankName = _cursor.getColumnIndexOrThrow("rankName");
            final MemberDB _result;
            // Only the first matching row is read: if several rows share memberKey the rest are
            // ignored, and with no match the method returns null.
            if(_cursor.moveToFirst()) {
                final long _tmpGroupId;
                _tmpGroupId = _cursor.getLong(_cursorIndexOfGroupId);
                final long _tmpMemberId;
                _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
                final int _tmpPos;
                _tmpPos = _cursor.getInt(_cursorIndexOfPos);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpRoleName;
                _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
                final String _tmpRankName;
                _tmpRankName = _cursor.getString(_cursorIndexOfRankName);
                _result = new MemberDB(_tmpGroupId,_tmpMemberId,_tmpPos,_tmpName,_tmpRoleName,_tmpRankName);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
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
    public List<MemberDB> getMembersByGroup(long groupId) {
        // Has no ORDER BY, so rows come back in whatever order SQLite returns them.
        final String _sql = "SELECT * FROM member_table WHERE groupId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, groupId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfMemberId = _cursor.getColumnIndexOrThrow("memberId");
            final int _cursorIndexOfPos = _cursor.getColumnIndexOrThrow("pos");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfRoleName = _cursor.getColumnIndexOrThrow("roleName");
            final int _cursorIndexOfRankName = _cursor.getColumnIndexOrThrow("rankName");
            final List<MemberDB> _result = new ArrayList<MemberDB>(_cursor.getCount());
            // Maps rows the same way as getAllMembers; a groupId with no rows yields an empty
            // list.
            while (_cursor.moveToNext()) {
                final MemberDB _item;
                final long _tmpGroupId;
                _tmpGroupId = _cursor.getLong(_cursorIndexOfGroupId);
                final long _tmpMemberId;
                _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
                final int _tmpPos;
                _tmpPos = _cursor.getInt(_cursorIndexOfPos);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpRoleName;
                _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
                final String _tmpRankName;
                _tmpRankName = _cursor.getString(_cursorIndexOfRankName);
                _item = new MemberDB(_tmpGroupId,_tmpMemberId,_tmpPos,_tmpName,_tmpRoleName,_tmpRankName);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
