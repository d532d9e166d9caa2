/*
 * Downloads the org chart from a URL given in input data and passes it on as JSON output for
 * BuildGroupMapWorker. getGroupMapInfo posts the credentials and an org version of "0" as a JSON
 * object. It checks the reply's result flag and maps data.org into GroupMapInfo. On a false flag
 * it logs the server's code and message instead. doWork re-serializes the parsed chart under
 * BuildGroupMapWorker's input key.
 */
package com.valmelia.messagepod_display_android.io.http.group;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.model.data.group.GroupMapInfo;

public class DownloadGroupMapWorker extends Worker {

    private static final String TAG = DownloadGroupMapWorker.class.getSimpleName();

    public static final String DATA_ENTER_CODE = "enterCode";
    public static final String DATA_USER_ID = "userId";
    public static final String DATA_PASSWORD = "password";
    public static final String DATA_URL = "url";

    public DownloadGroupMapWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Unlike AuthGroupMapWorker, this worker takes the full URL from the caller rather than
        // from Prefs.
        String url = getInputData().getString(DATA_URL);
        String enterCode = getInputData().getString(DATA_ENTER_CODE);
        String userId = getInputData().getString(DATA_USER_ID);
        String password = getInputData().getString(DATA_PASSWORD);

        Log.d(TAG, "[조직도 다운로드 시작]");

        GroupMapInfo result = getGroupMapInfo(url, enterCode, userId, password);

        if (result != null) {
            Log.d(TAG, "[조직도 다운로드 성공]");
            // Output Data is size-capped by WorkManager, so the whole chart has to fit within
            // Data.MAX_DATA_BYTES.
            return Result.success(new Data.Builder().putString(BuildGroupMapWorker.DATA_GROUP_MAP_INFO, new Gson().toJson(result)).build());
        } else {
            Log.e(TAG, "[조직도 다운로드 실패]");
        }

        return Result.failure();
    }

    private GroupMapInfo getGroupMapInfo(String url, String enterCode, String userId, String password) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("enterpriseCode", enterCode);                 // 회사키
        jsonObject.addProperty("memberID", userId);                          // 접속 ID
        jsonObject.addProperty("password", password);                        // 접속 PW
        // The version is always sent as "0" here, whatever input was given.
        jsonObject.addProperty("orgVersion", "0");                           // 현재 조직도 버전

        // The values go to the builder as a JsonObject, not as the list of name-value pairs used
        // by the other requests.
        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setValues(jsonObject)
                .execute();

        //서버정상 Response 유무 확인
        boolean serverSuccessFlag = data.getJSONObject() != null ? data.getJSONObject().get("result").getAsBoolean() : false;

        // When result is true, "data" must be present as an object, or getAsJsonObject throws. A
        // data block without "org" ends in null and failure.
        if (serverSuccessFlag) {
            JsonObject result = data.getJSONObject().get("data").getAsJsonObject();

            if (result.has("org")) {
                JsonObject org = result.get("org").getAsJsonObject();
                Log.d(TAG, result.toString());
                return new Gson().fromJson(org, GroupMapInfo.class);
            }
        } else if (data.getJSONObject() != null) {
            // Reached only when result is false. Both "code" and "msg" are read, so a reply
            // lacking either one throws instead of logging.
            int code = data.getJSONObject().get("code").getAsInt();
            String msg = data.getJSONObject().get("msg").getAsString();
            Log.e(TAG, String.format("[code: %d] %s", code, msg));
        }

        return null;
    }
}
