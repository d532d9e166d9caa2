/*
 * Rebuilds the local member and group tables from an org chart passed in as JSON. Its input key is
 * the same one DownloadGroupMapWorker writes its output under, so the two can run as a chain.
 * doWork parses the JSON with Gson. doBuild then empties both tables and refills them through
 * GroupMapUtil, members first and then the group tree.
 */
package com.valmelia.messagepod_display_android.io.http.group;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.model.data.group.GroupMapInfo;
import com.valmelia.messagepod_display_android.util.GroupMapUtil;

public class BuildGroupMapWorker extends Worker {
    private static final String TAG = BuildGroupMapWorker.class.getSimpleName();
    public static final String DATA_GROUP_MAP_INFO = "groupMapInfo";

    /**
     * Set in doWork before doBuild reads it.
     */
    private GroupMapInfo groupMapInfo;

    public BuildGroupMapWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String json = getInputData().getString(DATA_GROUP_MAP_INFO);
        // Null or empty input parses to null, which skips the build and makes the work fail.
        groupMapInfo = new Gson().fromJson(json, GroupMapInfo.class);

        boolean success = false;
        if (groupMapInfo != null) {
            success = doBuild();
        }

        return success ? Result.success() : Result.failure();
    }

    private boolean doBuild() {
        Log.i(TAG, "onPostExecute: 조직도 DB 업데이트 시작");
        // Both tables are emptied first, so the stored rows come only from the new chart.
        DatabaseHelper.getDatabase().memberDao().delete();
        DatabaseHelper.getDatabase().groupDao().delete();

        GroupMapUtil.storeMemberData(DatabaseHelper.getDatabase().memberDao(), groupMapInfo);
        Log.i(TAG, "onPostExecute: MemberDB 구성 완료");
        GroupMapUtil.storeGroupData(DatabaseHelper.getDatabase().groupDao(), groupMapInfo.group);
        Log.i(TAG, "onPostExecute: GroupDB 구성 완료");

        // Returns true whenever it gets this far. Errors inside the storing calls come out as
        // exceptions, not as false.
        return true;
    }
}
