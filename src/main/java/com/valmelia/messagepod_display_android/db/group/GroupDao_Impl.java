package com.valmelia.messagepod_display_android.db.group;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl extends GroupDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfGroupDB;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    // The insert adapter and the delete statement are built once here and reused on every call.
    public GroupDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroupDB = new EntityInsertionAdapter<GroupDB>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) binds an id of 0 as NULL, so SQLite generates the key.
                return "INSERT OR ABORT INTO `group_table`(`id`,`groupId`,`parentId`,`userName`,`parentName`,`depth`,`position`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupDB value) {
                // Bind positions 1 to 7 follow the column order in createQuery.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getGroupId());
                stmt.bindLong(3, value.getParentId());
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                if (value.getParentName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getParentName());
                }
                stmt.bindLong(6, value.getDepth());
                stmt.bindLong(7, value.getPosition());
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM group_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(List<GroupDB> groups) {
        __db.beginTransaction();
        try {
            // All rows go in one transaction, so a conflict on a later row also undoes the earlier
            // ones.
            __insertionAdapterOfGroupDB.insert(groups);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete() {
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
}
