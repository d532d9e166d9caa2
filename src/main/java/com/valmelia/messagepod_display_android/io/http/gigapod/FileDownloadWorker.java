/*
 * Downloads one item from a storage host as a file and hands its absolute path back as output
 * data. The inherited doWork supplies the User-Agent string, and doDownload sends a GET for the
 * item id with cookies enabled. The connection result then saves the body under the requested file
 * name. A null file gives failure with no output.
 */
package com.valmelia.messagepod_display_android.io.http.gigapod;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadWorker extends GigapodWorkerAbstract {

    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_ITEM_ID = "itemId";
    public static final String EXTRA_FILE_NAME = "fileName";
    /**
     * Output key under which the saved file's absolute path is returned on success.
     */
    public static final String EXTRA_FILE_PATH = "filePath";

    public FileDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    Result doWork(final String agent) {
        // Each input key read with getString gives null when it is absent, and that null is passed
        // straight into doDownload.
        File file = doDownload(agent, getInputData().getString(EXTRA_SERVER), getInputData().getString(EXTRA_ITEM_ID), getInputData().getString(EXTRA_FILE_NAME));

        if (file == null) {
            return Result.failure();
        } else {
            return Result.success(new Data.Builder().putString(EXTRA_FILE_PATH, file.getAbsolutePath()).build());
        }
    }

    private File doDownload(final String agent, final String domain, final String itemId, final String fileName) {
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("User-Agent", agent));

        final String url = String.format("http://%s/%s/%s", domain, "app/item/download", itemId);
        UrlConnectionBuilder.UrlConnectionData data = new UrlConnectionBuilder(url)
                .setMethod("GET")
                .setHeaders(headers)
                .setUseCookie(true)
                .execute();

        return data.getFile(fileName);
    }
}
