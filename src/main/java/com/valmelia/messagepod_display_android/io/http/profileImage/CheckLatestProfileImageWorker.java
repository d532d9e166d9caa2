/*
 * Asks the server which member keys have profile images newer than the stored latest-image date,
 * and passes those keys on as worker output. doWork reads the endpoint from input data and calls
 * checkLatestProfileImage, which POSTs with headers and a body built from Prefs. The reply's data
 * array becomes a long array under latestKeys, the key FindProfileImageWorker reads.
 */
package com.valmelia.messagepod_display_android.io.http.profileImage;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckLatestProfileImageWorker extends Worker {

    private static final String TAG = "CheckLatestProfile";

    /**
     * Input-data key whose string value is the endpoint URL passed unchanged to
     * checkLatestProfileImage.
     */
    public static final String DATA_URL = "url";

    public CheckLatestProfileImageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: ");

        String url = getInputData().getString(DATA_URL);
        JsonObject jsonObject = checkLatestProfileImage(url);
        // Success needs a non-null reply whose result member is true; any other reply, including a
        // false result, ends in Result.failure with no output.
        if (jsonObject != null && jsonObject.get("result").getAsBoolean()) {
            List<Long> latestKeyList = new Gson().fromJson(jsonObject.get("data").getAsJsonArray(), new TypeToken<List<Long>>(){}.getType());
            // Data cannot hold a List<Long>, so Longs.toArray unboxes it into a long[]; a reply
            // data of [12, 40] becomes output latestKeys = {12, 40}.
            Data data = new Data.Builder().putLongArray("latestKeys", Longs.toArray(latestKeyList)).build();

            Log.d(TAG, String.format(Locale.KOREAN, "%d 개의 업데이트 할 key 를 찾았음", latestKeyList.size()));

            return Result.success(data);
        }

        return Result.failure();
    }

    JsonObject checkLatestProfileImage(String url) {
        // header 설정
        ArrayList<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", Long.toString(Prefs.PREF_ENTERPRISE_KEY.get())));
        headers.add(new BasicNameValuePair("memberkey", Long.toString(Prefs.PREF_USER_KEY.get())));
        headers.add(new BasicNameValuePair("userid", Prefs.PREF_USER_ID.get()));

        // body 설정
        List<BasicNameValuePair> values = new ArrayList<>();
        // This is the value DownloadProfileImageWorker advances after each saved image, so
        // repeated checks send a moving cutoff.
        values.add(new BasicNameValuePair("lastestDate", Prefs.PREF_LATEST_PROFILE_IMAGE_DATE.get()));

        // 통신
        return new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setHeaders(headers)
                .setValues(values)
                .execute()
                .getJSONObject();
    }
}
