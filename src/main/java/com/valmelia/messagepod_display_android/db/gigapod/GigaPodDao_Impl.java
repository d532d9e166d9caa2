/*
 * Implements the GigaPod DAO over a RoomDatabase, where each insert and delete runs in its own
 * transaction and the query returns LiveData that reloads the whole table. The constructor builds
 * the insert adapter and the shared delete statement once, and later calls reuse them. The query's
 * LiveData registers an invalidation observer on giga_pod_table, so a bulkInsert or deleteAll
 * leads to a fresh list being loaded.
 */
package com.valmelia.messagepod_display_android.db.gigapod;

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

/**
 * Room-style implementation. Column names and bind positions must stay in step with the fields of
 * GigaPodDB.
 */
@SuppressWarnings("unchecked")
public final class GigaPodDao_Impl extends GigaPodDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGigaPodDB;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GigaPodDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGigaPodDB = new EntityInsertionAdapter<GigaPodDB>(__db) {
      @Override
      public String createQuery() {
        // A row with the same itemId is deleted and the new one takes its place, and the three
        // placeholders are filled by position in bind.
        return "INSERT OR REPLACE INTO `giga_pod_table`(`itemId`,`fileName`,`fileSize`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GigaPodDB value) {
        // Positions 1 to 3 follow the column list in createQuery, and a null value is bound as SQL
        // NULL rather than passed to bindString.
        if (value.getItemId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getItemId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getFileSize() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileSize());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM giga_pod_table";
        return _query;
      }
    };
  }

  @Override
  public void bulkInsert(List<GigaPodDB> list) {
    // One transaction covers the whole list, so if any row fails, endTransaction runs without
    // setTransactionSuccessful and none of the rows are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGigaPodDB.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released only after it ends, in
    // finally, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * The LiveData is recomputed on the query executor whenever giga_pod_table changes.
   */
  @Override
  public LiveData<List<GigaPodDB>> getAllGigapodItems() {
    final String _sql = "SELECT * FROM giga_pod_table";
    // The query takes no arguments and is acquired once per LiveData, and finalize releases it
    // when that object is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<GigaPodDB>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<GigaPodDB> compute() {
        // The observer is created on the first compute, on the query executor, and the tracker
        // holds it only weakly, so this field is what keeps it alive as long as the LiveData.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("giga_pod_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Marks the data stale so compute runs again and a new list is posted.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are found by name, so the order in which SELECT * returns them does not
          // matter, and a missing column throws IllegalArgumentException.
          final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("itemId");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
          final List<GigaPodDB> _result = new ArrayList<GigaPodDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GigaPodDB _item;
            _item = new GigaPodDB();
            final String _tmpItemId;
            _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
            _item.setItemId(_tmpItemId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final String _tmpFileSize;
            _tmpFileSize = _cursor.getString(_cursorIndexOfFileSize);
            _item.setFileSize(_tmpFileSize);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
