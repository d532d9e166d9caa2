/*
 * Declares the app's Room database over the chat room, chat message, group, member and gigapod
 * tables, at schema version 2, and keeps one process-wide instance of it in a static field.
 * GlobalApplication calls onCreate once at startup to build that instance, and other code reaches
 * the DAOs through getDatabase(). The builder registers a logging open callback and the single
 * 1-to-2 migration.
 */
package com.valmelia.messagepod_display_android.db;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valmelia.messagepod_display_android.application.GlobalApplication;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDao;
import com.valmelia.messagepod_display_android.db.chat.ChatRoomDB;
import com.valmelia.messagepod_display_android.db.chat.ChatRoomDao;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDB;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDao;
import com.valmelia.messagepod_display_android.db.group.GroupDB;
import com.valmelia.messagepod_display_android.db.group.GroupDao;
import com.valmelia.messagepod_display_android.db.memebr.MemberDB;
import com.valmelia.messagepod_display_android.db.memebr.MemberDao;

@Database(entities = {ChatRoomDB.class, ChatMsgDB.class, GroupDB.class, MemberDB.class, GigaPodDB.class}, exportSchema = false, version = 2)
@TypeConverters({Converters.class})
public abstract class DatabaseHelper extends RoomDatabase {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DB_NAME = "mp_display_db";

    private static DatabaseHelper INSTANCE;

    // Replaces INSTANCE with a newly built database; a null name falls back to DB_NAME. Room opens
    // the file lazily, so the callback and migration run on the first DAO access, not here.
    public static void onCreate(String name) {
        String dbName = (name == null) ? DB_NAME : name;
        synchronized (DatabaseHelper.class) {
            INSTANCE = Room.databaseBuilder(GlobalApplication.INSTANCE, DatabaseHelper.class, dbName)
                    .addCallback(sDatabaseCallback)
                    .addMigrations(MIGRATION_1_2)
                    .build();
        }
    }

    // Returns null until onCreate has run.
    public static DatabaseHelper getDatabase() {
        return INSTANCE;
    }

    public abstract ChatRoomDao chatRoomDao();

    public abstract ChatMsgDao chatMsgDao();

    public abstract GroupDao groupDao();

    public abstract MemberDao memberDao();

    public abstract GigaPodDao gigaPodDao();

    private static RoomDatabase.Callback sDatabaseCallback = new RoomDatabase.Callback() {
        @Override
        public void onOpen(@NonNull SupportSQLiteDatabase db) {
            super.onOpen(db);
            Log.d(TAG, "onOpen: ");
        }
    };

    // Upgrades a version 1 file by adding giga_pod_table; its columns, types, NOT NULL flags and
    // primary key must match what the schema check expects for that table, or opening the upgraded
    // database throws IllegalStateException.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'giga_pod_table' ('itemId' TEXT NOT NULL, 'fileName' TEXT," +
                    "'fileSize' TEXT, PRIMARY KEY('itemId'))");
        }
    };
}
