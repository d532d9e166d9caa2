package com.valmelia.messagepod_display_android.db.gigapod;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class GigaPodDao {

    /**
     * REPLACE keeps one row per item id when the same id is listed twice.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void bulkInsert(List<GigaPodDB> list);

    @Query("DELETE FROM giga_pod_table")
    public abstract void deleteAll();

    @Query("SELECT * FROM giga_pod_table")
    public abstract LiveData<List<GigaPodDB>> getAllGigapodItems();

}
