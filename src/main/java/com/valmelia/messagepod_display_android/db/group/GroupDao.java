package com.valmelia.messagepod_display_android.db.group;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * Room builds the implementation from these annotations, so each abstract method's SQL here must
 * match the table's columns.
 */
@Dao
public abstract class GroupDao {
    @Insert
    public abstract void insert(List<GroupDB> groups);

    /**
     * Removes every row in the table.
     */
    @Query("DELETE FROM group_table")
    public abstract void delete();

}
