/*
 * Declares the reads and writes on member_table: inserting one row or a list, deleting every row,
 * and looking up all rows by name, one row by memberId, or the rows of a groupId.
 */
package com.valmelia.messagepod_display_android.db.memebr;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public abstract class MemberDao {
    @Insert
    public abstract void insert(MemberDB member);

    @Transaction
    public void bulkInsert(List<MemberDB> members) {
        insert(members);
    }

    @Insert
    public abstract void insert(List<MemberDB> members);

    @Query("DELETE FROM member_table")
    public abstract void delete();

    @Query("SELECT * FROM member_table ORDER BY name ASC")
    public abstract List<MemberDB> getAllMembers();

    @Query("SELECT * FROM member_table WHERE memberId = :memberKey")
    public abstract MemberDB getMember(long memberKey);

    @Query("SELECT * FROM member_table WHERE groupId = :groupId")
    public abstract List<MemberDB> getMembersByGroup(long groupId);

}
