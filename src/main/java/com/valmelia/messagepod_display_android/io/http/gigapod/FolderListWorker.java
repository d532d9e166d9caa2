/*
 * Fetches the listing of one folder node from a storage host and returns it as JSON text in the
 * worker's output. doGetFolderList posts the sort value with the User-Agent header and cookies,
 * then parses the JSON reply into GetFolderListResult. doWork re-serializes that object with Gson
 * under EXTRA_RESULT. Work fails when the reply is missing, is not JSON, or has its success flag
 * false.
 */
package com.valmelia.messagepod_display_android.io.http.gigapod;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.model.data.gigapod.GetFolderListResult;

import java.util.ArrayList;
import java.util.List;

public class FolderListWorker extends GigapodWorkerAbstract {

    private static final String TAG = FolderListWorker.class.getSimpleName();

    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_NODE = "node";
    public static final String EXTRA_SORT = "sort";
    /**
     * Output key whose value is the Gson form of GetFolderListResult, so readers turn it back into
     * that class with Gson.
     */
    public static final String EXTRA_RESULT = "result";

    public FolderListWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    Result doWork(final String agent) {
        GetFolderListResult result = doGetFolderList(agent, getInputData().getString(EXTRA_SERVER), getInputData().getString(EXTRA_NODE), getInputData().getString(EXTRA_SORT));

        if (result != null && result.success) {
            // WorkManager caps the serialized size of a Data object (Data.MAX_DATA_BYTES), so the
            // listing JSON has to fit within that limit to be returned.
            return Result.success(new Data.Builder().putString(EXTRA_RESULT, new Gson().toJson(result)).build());
        } else {
            return Result.failure();
        }
    }

    private GetFolderListResult doGetFolderList(final String agent, final String domain, final String node, final String sort) {
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("User-Agent", agent));

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sort", sort));

        final String url = String.format("http://%s/%s/%s", domain, "app/item/lists", node);
        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setHeaders(headers)
                .setValues(params)
                .setUseCookie(true)
                .execute();

        JsonObject jsonObject = data.getJSONObject();

        // A reply without a JSON body returns null, and doWork reports that as failure. The raw
        // JSON is logged before it is parsed.
        if (data.getJSONObject() != null ) {
            if (jsonObject != null) {
                Log.d(TAG, "doGetFolderList: " + jsonObject.toString());
                return new Gson().fromJson(data.getJSONObject(), GetFolderListResult.class);
            }
        }

        return null;
    }
}
