/*
 * Writes one MemberDB through DatabaseHelper's Room database and reads it back by its key,
 * checking both that the row equals the one written and its rank name.
 */
package com.valmelia.messagepod_display_android;

import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.memebr.MemberDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** The application's start opens the database with the committed schema. */
    @Test
    public void memberRowRoundTripsThroughTheCommittedSchema() throws Exception {
        // The second argument, 101, is the key that getMember reads back below.
        final MemberDB member = new MemberDB(2, 101, 1, "Alice Park", "Reception", "Manager");
        // Room refuses queries on the main thread.
        MemberDB read = Executors.newSingleThreadExecutor().submit(() -> {
            DatabaseHelper.getDatabase().memberDao().insert(member);
            return DatabaseHelper.getDatabase().memberDao().getMember(101);
        }).get();
        assertEquals(member, read);
        assertEquals("Manager", read.getRankName());
    }
}
