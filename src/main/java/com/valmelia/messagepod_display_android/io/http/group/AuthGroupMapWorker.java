/*
 * Authenticates a user against the group server and, on success, stores the member key, enterprise
 * key and address in Prefs. doWork collects the enterprise code, org version, user id and password
 * from input data. doAuth posts them as form values to the group server address held in Prefs, and
 * the parsed GroupAuth decides the outcome. GatewayWorker is what fills that preference, so its
 * last stored value is the target of this request.
 */
package com.valmelia.messagepod_display_android.io.http.group;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.model.data.group.GroupAuth;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.ArrayList;
import java.util.List;

public class AuthGroupMapWorker extends Worker {

    private static final String TAG = AuthGroupMapWorker.class.getSimpleName();

    public static final String DATA_ENTER_CODE = "enterCode";
    public static final String DATA_USER_ID = "userId";
    public static final String DATA_USER_PASSWORD = "password";
    public static final String DATA_ORG_VERSION = "orgVersion";
    public static final String DATA_URL = "url";

    public AuthGroupMapWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String enterCode = getInputData().getString(DATA_ENTER_CODE);
        // LoginFragment puts orgVersion as an int, so it is read as one.
        String orgVersion = String.valueOf(getInputData().getInt(DATA_ORG_VERSION, 0));
        String userId = getInputData().getString(DATA_USER_ID);
        String password = getInputData().getString(DATA_USER_PASSWORD);

        Log.i(TAG, "[인증시작]");
        GroupAuth result = doAuth(enterCode, orgVersion, userId, password);

        // Null means there was no JSON reply or the reply had no "result" field. Both cases fail
        // without a log line, while a result of false logs the server's error code.
        if (result != null) {
            if (result.result) {
                Log.i(TAG, "[인증성공] " + result.toString());
                saveUserInfo(result);
                return Result.success();
            } else {
                Log.e(TAG, String.format("[인증실패] errCode: %d", result.code));
            }
        }

        return Result.failure();
    }

    private GroupAuth doAuth(String enterCode, String orgVersion, String userId, String password) {

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("enterpriseCode", enterCode));                 // 회사키
        params.add(new BasicNameValuePair("memberID", userId));                          // 접속 ID
        params.add(new BasicNameValuePair("password", password));                        // 접속 PW
        params.add(new BasicNameValuePair("orgVersion", orgVersion));                    // 현재 조직도 버전

        final String url = String.format("%s/%s", Prefs.PREF_GROUP_SERVER.get(), "groupmap");
        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setValues(params)
                .execute();

        if (data.getJSONObject() != null) {
            JsonObject jsonObject = data.getJSONObject();
            // Requiring the "result" field keeps JSON replies that are not shaped like a GroupAuth
            // from being parsed.
            if (jsonObject.has("result")) {
                return new Gson().fromJson(data.getJSONObject(), GroupAuth.class);
            }
        }

        return null;
    }

    /**
     * Called only when result is true. The reply's data block supplies the three values written
     * here.
     */
    private void saveUserInfo(GroupAuth result) {
        Prefs.PREF_USER_KEY.set(result.data.memberKey);
        Prefs.PREF_ENTERPRISE_KEY.set(result.data.enterpriseId);
        Prefs.PREF_ADDRESS.set(result.data.address);
    }
}
