/*
 * Signs in to a storage host with a language, a user id and a password, and reports only success
 * or failure to WorkManager. doLogin sends the three values as POST form fields with the shared
 * User-Agent header and cookies enabled. It parses the JSON reply into LoginResult, and doWork
 * succeeds only when that result exists and its success flag is true. No output data is returned.
 */
package com.valmelia.messagepod_display_android.io.http.gigapod;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.model.data.gigapod.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginWorker extends GigapodWorkerAbstract {

    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_LANG = "lang";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_PASSWORD = "password";

    public LoginWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    Result doWork(final String agent) {
        // A missing input key gives null from getString, and that null is passed on into the form
        // values.
        LoginResult result = doLogin(agent, getInputData().getString(EXTRA_SERVER), getInputData().getString(EXTRA_LANG), getInputData().getString(EXTRA_ID), getInputData().getString(EXTRA_PASSWORD));

        if (result != null && result.success) {
            return Result.success();
        } else {
            return Result.failure();
        }
    }

    private LoginResult doLogin(final String agent, final String domain, final String lang, final String id, final String password) {
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("User-Agent", agent));

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lang", lang));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("password", password));

        final String url = String.format("http://%s/%s", domain, "app/pb/auth/login");
        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(url)
                .setMethod("POST")
                .setHeaders(headers)
                .setValues(params)
                .setUseCookie(true)
                .execute();

        JsonObject jsonObject = data.getJSONObject();

        // A reply without a JSON body gives null, which doWork reports as failure.
        if (data.getJSONObject() != null ) {
            if (jsonObject != null) {
                return new Gson().fromJson(data.getJSONObject(), LoginResult.class);
            }
        }

        return null;

    }
}
