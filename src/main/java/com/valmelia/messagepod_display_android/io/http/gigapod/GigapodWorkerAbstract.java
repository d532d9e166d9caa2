/*
 * Base for the storage-host workers. WorkManager calls the no-argument doWork, which builds a
 * User-Agent string from the app version and device build fields and passes it to the subclass's
 * doWork(agent). Subclasses implement only that variant and put the string in their request
 * headers.
 */
package com.valmelia.messagepod_display_android.io.http.gigapod;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valmelia.messagepod_display_android.application.GlobalApplication;

public abstract class GigapodWorkerAbstract extends Worker {

    /**
     * Package-private, so only workers in this package can implement it. Its Result goes straight
     * back to WorkManager.
     */
    abstract Result doWork(final String agent);

    public GigapodWorkerAbstract(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        return doWork(buildAgentHeader());
    }

    /**
     * Public and static, so code outside a worker can build the same header. For example, version
     * "1.2" on release "13" gives the prefix, then " 1.2 (And 13; Build/<incremental>;
     * Device/<model>)".
     */
    public static String buildAgentHeader() {
        // Stays empty if the package lookup fails, and the header is then built with an empty
        // version.
        String appVersion = "";
        try {
            PackageInfo packageInfo = GlobalApplication.INSTANCE.getPackageManager().getPackageInfo(GlobalApplication.INSTANCE.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            appVersion = "GIGAPOD " + appVersion + " (And " + Build.VERSION.RELEASE + "; Build/" + Build.VERSION.INCREMENTAL + "; Device/" + Build.MODEL + ")";
        } catch (Exception e) {
            appVersion = "GIGAPOD " + appVersion + " (And )";
        }

        return appVersion;
    }
}
