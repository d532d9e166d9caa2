/*
 * Asks a gateway host for the addresses and settings of the other servers, and stores them in
 * Prefs when the reply reports success. doWork reads the host from input data. getServerInfo posts
 * the device details and parses the JSON reply with Gson, and saveServerInfo copies each field of
 * the reply's data into its preference. The worker returns failure when there is no JSON reply or
 * its result flag is false, and in those cases no preference is written.
 */
package com.valmelia.messagepod_display_android.io.http.gateway;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.model.data.ServerInfo;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GatewayWorker extends Worker {

    private static final String TAG = GatewayWorker.class.getSimpleName();

    /**
     * Input key for the gateway host. The value goes between the scheme and the port in the URL,
     * so it should be a bare host name or address.
     */
    public static final String DATA_DOMAIN = "domain";

    public GatewayWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String domain = getInputData().getString(DATA_DOMAIN);

        ServerInfo serverInfo = getServerInfo(domain);
        // The server's result flag is checked as well as null, so a reply that parsed but reported
        // an error still fails and leaves the stored settings as they were.
        if (serverInfo != null && serverInfo.result) {
            Log.d(TAG, String.format("[ServerInfo] %s", serverInfo.toString()));
            saveServerInfo(serverInfo);
            return Result.success();
        }

        return Result.failure();
    }

    private ServerInfo getServerInfo(String domain) {
        final String url = String.format(Locale.US, "http://%s:%d/%s", domain, Defs.PORT_GATEWAY, "app/server");

        List<BasicNameValuePair> params = new ArrayList<>();
        // The fixed company code and OS name are sent with the stored app version as POST form
        // values.
        params.add(new BasicNameValuePair("companyCode", "acmecorp"));
        params.add(new BasicNameValuePair("osName", "android"));
        params.add(new BasicNameValuePair("version", Prefs.PREF_APP_VERSION.get()));

        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setValues(params)
                .execute();

        // Null means the reply had no JSON body, and doWork turns that into failure.
        if (data.getJSONObject() != null) {
            return new Gson().fromJson(data.getJSONObject(), ServerInfo.class);
        } else {
            return null;
        }
    }

    /**
     * Runs only after doWork has seen result true. Each field of the reply's data block overwrites
     * its own preference.
     */
    private void saveServerInfo(ServerInfo serverInfo) {
        Prefs.PREF_WEB_SERVER.set(serverInfo.data.webServer);
        Prefs.PREF_GROUP_SERVER.set(serverInfo.data.groupServer);
        Prefs.PREF_CHAT_SERVER.set(serverInfo.data.chatServer);
        Prefs.PREF_FILE_SERVER.set(serverInfo.data.fileServer);
        Prefs.PREF_IMAGE_SERVER.set(serverInfo.data.imageServer);
        Prefs.PREF_FILE_PERIOD.set(serverInfo.data.filePeriod);
        Prefs.PREF_TRANSFER_LIMIT.set(serverInfo.data.transferLimit);
        Prefs.PREF_CHAT_PERIOD.set(serverInfo.data.chatPeriod);
        Prefs.PREF_CHAT_PERIOD.set(serverInfo.data.chatPeriod);
        Prefs.PREF_CRYPT_TYPE.set(serverInfo.data.cryptType);
    }
}
