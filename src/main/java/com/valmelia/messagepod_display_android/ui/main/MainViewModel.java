/*
 * Loads chat messages and gigapod items from Room and runs the WorkManager jobs that refresh the
 * group map and profile images, reporting each result through LiveData. The ViewModel acts as its
 * own LifecycleOwner by borrowing the lifecycle of the owner passed to setLifecycleOwner, which
 * must be called before either getter, because the Room queries are observed with this object.
 * Each query feeds a private MutableLiveData that is returned to the UI, so the UI's reference
 * stays the same when the query is recreated. The two refresh methods chain their workers, observe
 * the last worker's WorkInfo with the caller's owner, and post the outcome.
 */
package com.valmelia.messagepod_display_android.ui.main;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;

import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDB;
import com.valmelia.messagepod_display_android.db.memebr.MemberDB;
import com.valmelia.messagepod_display_android.io.http.group.BuildGroupMapWorker;
import com.valmelia.messagepod_display_android.io.http.group.DownloadGroupMapWorker;
import com.valmelia.messagepod_display_android.io.http.profileImage.CheckLatestProfileImageWorker;
import com.valmelia.messagepod_display_android.io.http.profileImage.DownloadProfileImageWorker;
import com.valmelia.messagepod_display_android.io.http.profileImage.FindProfileImageWorker;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.util.List;

/**
 * Implementing LifecycleOwner lets the Room LiveData be observed with this object, so forwarding
 * stops when the borrowed lifecycle is destroyed.
 */
public class MainViewModel extends ViewModel implements LifecycleOwner {
    private static final String TAG = MainViewModel.class.getSimpleName();

    /**
     * The live Room query for chat messages; it is replaced on reload and when it has lost its
     * observer, while _msgDBLiveData below is the object the UI holds.
     */
    private LiveData<List<ChatMsgDB>> msgDBLiveData;
    private MutableLiveData<List<ChatMsgDB>> _msgDBLiveData = new MutableLiveData<List<ChatMsgDB>>();

    /**
     * Gigapod query and its forwarding target, following the same pattern as the chat message
     * pair.
     */
    private LiveData<List<GigaPodDB>> gigapodDBLiveData;
    private MutableLiveData<List<GigaPodDB>> _gigapodDBLiveData = new MutableLiveData<List<GigaPodDB>>();

    private LiveData<List<MemberDB>> groupMapRefreshLiveData = new MutableLiveData<>();
    /**
     * The same object as groupMapRefreshLiveData, cast so this class can post to it while the
     * getter exposes only the read-only type.
     */
    private MutableLiveData<List<MemberDB>> _groupMapRefreshLiveData = (MutableLiveData<List<MemberDB>>) groupMapRefreshLiveData;

    private LiveData<Boolean> profileImgRefreshLiveData = new MutableLiveData<>();
    /**
     * Aliases profileImgRefreshLiveData in the same way.
     */
    private MutableLiveData<Boolean> _profileImgRefreshLiveData = (MutableLiveData<Boolean>) profileImgRefreshLiveData;

    private LifecycleOwner lifecycleOwner;

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    @NonNull
    public Lifecycle getLifecycle() {
        // Throws NullPointerException if setLifecycleOwner has not been called yet.
        return lifecycleOwner.getLifecycle();
    }

    public LiveData<List<ChatMsgDB>> getChatMsgLiveData() {
        // Lazy setup: the Room query and its forwarding observer are created once, and again when
        // the owner they were observed with was destroyed (a recreated activity); every call
        // returns the same _msgDBLiveData.
        if (null == msgDBLiveData || !msgDBLiveData.hasObservers()) {
            msgDBLiveData = DatabaseHelper.getDatabase().chatMsgDao().getAllChatMsgLiveData();

            msgDBLiveData.observe(this, new Observer<List<ChatMsgDB>>() {
                @Override
                public void onChanged(List<ChatMsgDB> list) {
                    // The observer runs on the main thread, so setValue is used here rather than
                    // postValue.
                    _msgDBLiveData.setValue(list);
                }
            });
        }

        return _msgDBLiveData;
    }

    public LiveData<List<GigaPodDB>> getGigapodLiveData() {
        // Set up again once the owner it was observed with was destroyed, as above.
        if (null == gigapodDBLiveData || !gigapodDBLiveData.hasObservers()) {
            gigapodDBLiveData = DatabaseHelper.getDatabase().gigaPodDao().getAllGigapodItems();

            gigapodDBLiveData.observe(this, new Observer<List<GigaPodDB>>() {
                @Override
                public void onChanged(List<GigaPodDB> gigaPodDBList) {
                    _gigapodDBLiveData.setValue(gigaPodDBList);
                }
            });
        }

        return  _gigapodDBLiveData;
    }

    public void reloadChatMsgData() {
        // The query it replaces stops forwarding.
        if (msgDBLiveData != null) {
            msgDBLiveData.removeObservers(this);
        }
        // The UI keeps the same _msgDBLiveData and receives the new query's list through it.
        msgDBLiveData = DatabaseHelper.getDatabase().chatMsgDao().getAllChatMsgLiveData();
        msgDBLiveData.observe(this, new Observer<List<ChatMsgDB>>() {
            @Override
            public void onChanged(List<ChatMsgDB> list) {
                _msgDBLiveData.setValue(list);
            }
        });

    }

    public LiveData<List<MemberDB>> getGroupMapRefreshLiveData() {
        return groupMapRefreshLiveData;
    }

    public LiveData<Boolean> getProfileImgRefreshLiveData() {
        return profileImgRefreshLiveData;
    }

    /**
     * The result observer is bound to the caller's owner, not to the owner from setLifecycleOwner,
     * so it stops when that caller is destroyed.
     */
    public void refreshGroupMap(LifecycleOwner lifecycleOwner) {
        // 1. 조직도 파일 다운로드
        OneTimeWorkRequest downloadGroupMapFileWorker = new OneTimeWorkRequest.Builder(DownloadGroupMapWorker.class)
                .setInputData(new Data.Builder()
                        .putString("url", String.format("%s/%s", Prefs.PREF_GROUP_SERVER.get(), "groupmap"))
                        .putString("enterCode", "sampleorg")
                        .putString("userId", (String) Prefs.PREF_USER_ID.get())
                        .putString("password", (String) Prefs.PREF_PASSWORD.get())
                        .build())
                .build();
        // 2. 조직도 DB 반영
        OneTimeWorkRequest buildGroupMapWorker = new OneTimeWorkRequest.Builder(BuildGroupMapWorker.class).build();

        // The observer is registered before enqueue so that no state change of the build worker is
        // missed.
        WorkManager.getInstance().getWorkInfoByIdLiveData(buildGroupMapWorker.getId())
                .observe(lifecycleOwner, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workStatus) {
                        // Only SUCCEEDED and FAILED are acted on; ENQUEUED, BLOCKED, RUNNING and
                        // CANCELLED pass through the switch unhandled.
                        if (null == workStatus) return;

                        switch (workStatus.getState()) {
                            case SUCCEEDED: { // 조직도 DB 반영 성공
                                // The member query runs on a pool thread, and postValue hands the
                                // list back to the main thread.
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<MemberDB> memberList = DatabaseHelper.getDatabase().memberDao().getAllMembers();
                                        _groupMapRefreshLiveData.postValue(memberList);
                                    }
                                });

                                Log.d(TAG, "[조직도 생성 성공]");
                                break;
                            }
                            case FAILED: { // 조직도 DB 반영 실패
                                // A null list tells observers the refresh failed. Because
                                // WorkManager marks dependents of a failed work as FAILED, a
                                // failed download also ends up here.
                                _groupMapRefreshLiveData.postValue(null);

                                Log.e(TAG, "[조직도 생성 실패]");
                                break;
                            }
                        }
                    }
                });

        Log.d(TAG, "[조직도 및 프로필 이미지 정보 요청]");
        // The build worker starts only after the download succeeds, and it receives the download's
        // output Data as its input.
        WorkManager.getInstance().beginWith(downloadGroupMapFileWorker).then(buildGroupMapWorker).enqueue();
    }

    /**
     * With an image server value S, the three workers call "S/latest", then "S/findImage", and
     * then download the files.
     */
    public void refreshProfileImage(LifecycleOwner lifecycleOwner) {
        // 1. 최신 이미지 업데이트 정보 가져옴
        OneTimeWorkRequest checkLatestProfileImageWorker = new OneTimeWorkRequest.Builder(CheckLatestProfileImageWorker.class)
                .setInputData(new Data.Builder().putString("url", Prefs.PREF_IMAGE_SERVER.get() + "/latest").build())
                .build();

        // 2. 업데이트 할 파일 리스트 요청
        OneTimeWorkRequest findProfileImageWorker = new OneTimeWorkRequest.Builder(FindProfileImageWorker.class)
                .setInputData(new Data.Builder().putString("url", Prefs.PREF_IMAGE_SERVER.get() + "/findImage").build())
                .build();

        // 3. 업데이트 이미지 다운로드
        OneTimeWorkRequest downloadProfileImageWorker = new OneTimeWorkRequest.Builder(DownloadProfileImageWorker.class)
                .build();

        // Only the last worker is watched; a failure earlier in the chain marks it FAILED, so
        // false is posted for any step that fails.
        WorkManager.getInstance().getWorkInfoByIdLiveData(downloadProfileImageWorker.getId())
                .observe(lifecycleOwner, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workStatus) {
                        if (workStatus != null) {
                            switch (workStatus.getState()) {
                                case SUCCEEDED: { // 업데이트 성공
                                    _profileImgRefreshLiveData.postValue(true);
                                    Log.d(TAG, "[프로필 이미지 받아오기 성공]");
                                    break;
                                }
                                case FAILED: { // 업데이트 실패
                                    _profileImgRefreshLiveData.postValue(false);
                                    Log.e(TAG, "[프로필 이미지 받아오기 실패]");
                                    break;
                                }
                            }
                        }
                    }
                });

        Log.d(TAG, "[프로필 이미지 정보 요청]");
        // Each step runs only after the previous one succeeds, and it receives that step's output
        // Data as its input.
        WorkManager.getInstance()
                .beginWith(checkLatestProfileImageWorker)
                .then(findProfileImageWorker)
                .then(downloadProfileImageWorker)
                .enqueue();
    }
}
