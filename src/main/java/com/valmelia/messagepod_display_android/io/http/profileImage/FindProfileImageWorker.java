/*
 * Turns a list of member keys into their profile-image descriptions by POSTing the keys to the
 * given URL. doWork reads latestKeys and the URL from input data, and findImage sends the keys as
 * a JSON form value. The reply's data array is passed on as a JSON string under
 * imageDataJsonArray, the key DownloadProfileImageWorker reads.
 */
package com.valmelia.messagepod_display_android.io.http.profileImage;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.ArrayList;
import java.util.List;

public class FindProfileImageWorker extends Worker {

    private static final String TAG = "FindProfileImageWorker";

    public static final String DATA_URL = "url";
    public static final String DATA_LATEST_KEYS = "latestKeys";

    public FindProfileImageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: ");

        long[] latestKeyList = getInputData().getLongArray(DATA_LATEST_KEYS);

        // An empty key array skips the request and succeeds with no output, so no
        // imageDataJsonArray value is produced.
        if (latestKeyList.length > 0) {
            String url = getInputData().getString(DATA_URL);
            // The reply must carry a data array; its elements are forwarded as text without being
            // parsed into objects here.
            JsonArray imageDatas = findImage(url, latestKeyList).get("data").getAsJsonArray();

            Data data = new Data.Builder().putString("imageDataJsonArray", imageDatas.toString()).build();
            return Result.success(data);

        }

        return Result.success();
    }

    JsonObject findImage(String url, long[] keyList) {
        // header 설정
        ArrayList<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", Long.toString(Prefs.PREF_ENTERPRISE_KEY.get())));
        headers.add(new BasicNameValuePair("memberkey", Long.toString(Prefs.PREF_USER_KEY.get())));
        headers.add(new BasicNameValuePair("userid", Prefs.PREF_USER_ID.get()));

        // body 설정
        List<BasicNameValuePair> values = new ArrayList<>();
        JsonObject jsonBody = new JsonObject();
        jsonBody.add("memberKeys", new Gson().toJsonTree(keyList));
        // The keys are wrapped in an object and sent as one string value, so keys 3 and 7 go out
        // as memberKeys = {"memberKeys":[3,7]}.
        values.add(new BasicNameValuePair("memberKeys", jsonBody.toString()));

        // 통신
        return new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setHeaders(headers)
                .setValues(values)
                .execute()
                .getJSONObject();
    }
}
