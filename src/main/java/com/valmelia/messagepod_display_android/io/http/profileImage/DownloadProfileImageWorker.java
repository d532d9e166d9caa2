/*
 * Downloads the thumbnail for each described profile image, saves it to the profile-image cache
 * and moves the stored latest-image date forward. doWork parses the input array into
 * ProfileImageData items and passes each in turn to handleImageData. handleImageData builds the
 * thumbnail URL, fetches it through downloadProfileImage, saves the bitmap, then compares the
 * response's createdAt header with PREF_LATEST_PROFILE_IMAGE_DATE. The refresh event is posted
 * only when no item fails.
 */
package com.valmelia.messagepod_display_android.io.http.profileImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmelia.messagepod_display_android.event.RefreshProfileImageEvent;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.model.data.image.ProfileImageData;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DownloadProfileImageWorker extends Worker {

    private static final String TAG = "DownloadProfileImage";

    /**
     * Input-data key for the JSON array of image descriptions; it matches the key
     * FindProfileImageWorker writes its output under.
     */
    public static final String DATA_IMAGE_JSON_ARRAY = "imageDataJsonArray";

    /**
     * Both the createdAt header and the stored date must match this pattern; T and Z are literal
     * characters, so the zone letter is not interpreted.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public DownloadProfileImageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: ");

        // 이미지 정보 배열 가져오기
        String imageJsonArray = getInputData().getString(DATA_IMAGE_JSON_ARRAY);

        // Gson returns null for a null input string, so a missing input key skips the loop and
        // still reports success.
        List<ProfileImageData> profileImages = new Gson().fromJson(imageJsonArray, new TypeToken<List<ProfileImageData>>(){}.getType());
        // 개별 아이템별로 이미지 다운로드 요청
        if (profileImages != null) {
            for(ProfileImageData imageData: profileImages) {
                Log.d(TAG, String.format(Locale.KOREAN, "=========================\n%d 맴버의 %s 파일 프로필 이미지 다운로드 요청", imageData.getMemberKey(), imageData.getFilename()));
                // The first failing item stops the run: images saved before it stay cached, later
                // ones are not tried, and no refresh event is posted.
                if (!handleImageData(imageData)) {
                    // fail 시 바로 중단
                    return Result.failure();
                }
            }
        }

        // 프로필 이미지 refresh event 발송
        EventBus.getDefault().post(new RefreshProfileImageEvent());

        return Result.success();
    }

    public boolean handleImageData(ProfileImageData imageData) {
        // 이미지 다운로드
        UrlConnectionBuilder.UrlConnectionData data = downloadProfileImage(String.format("%s/%s/thumb/%s", Prefs.PREF_IMAGE_SERVER.get(), imageData.getPath(), imageData.getFilename()));

        if (data != null) {
            // HTTP 결과처리
            try {
                Bitmap bitmap = data.getBitmap();
                if (bitmap != null) {
                    Log.d(TAG, String.format(Locale.KOREAN, "%d 맴버의 %s 파일 프로필 이미지 다운로드 성공", imageData.getMemberKey(), imageData.getFilename()));

                    // 파일 저장
                    if (Caches.PROFILE_IMG.saveProfileImage(imageData.getMemberKey(), bitmap)) {
                        Log.d(TAG, String.format(Locale.KOREAN, "%d 맴버의 %s 파일 프로필 이미지 저장 성공\n=========================", imageData.getMemberKey(), imageData.getFilename()));

                        Map<String, List<String>> headerfields = data.getHeaderFields();
                        String updateCurrentData = "";
                        String latestDate = Prefs.PREF_LATEST_PROFILE_IMAGE_DATE.get();
                        if (headerfields.containsKey("createdAt")) {
                            // Only the first createdAt value is used, with double quotes stripped
                            // so it parses and is stored bare.
                            updateCurrentData = headerfields.get("createdAt").get(0).replace("\"", "");
                        }

                        // 현재 세팅 된 latestDate 업데이트
                        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());

                        long updateTimeStamp = dateFormat.parse(updateCurrentData.replace("\"", "")).getTime();
                        // If either date fails to parse, including an empty createdAt when the
                        // header is absent, ParseException makes the method report failure
                        // although the bitmap is already saved.
                        long latestTimeStamp = dateFormat.parse(latestDate.replace("\"", "")).getTime();
                        // The stored date only moves forward: a header at 2000 ms against a stored
                        // 1000 ms replaces it, while an equal or older header leaves it.
                        if (updateTimeStamp > latestTimeStamp) {
                            Prefs.PREF_LATEST_PROFILE_IMAGE_DATE.set(updateCurrentData);
                            Log.d(TAG, String.format(Locale.KOREAN, "* 최신 업데이트 시간 갱신 [%s -> %s] *", latestDate, updateCurrentData));
                        }

                        return true;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Sends a GET with the same three identity headers as the other profile-image requests and
     * returns the raw connection data, so the caller can read both the bitmap and the response
     * headers.
     */
    UrlConnectionBuilder.UrlConnectionData downloadProfileImage(String url) {
        // header 설정
        ArrayList<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", Long.toString(Prefs.PREF_ENTERPRISE_KEY.get())));
        headers.add(new BasicNameValuePair("memberkey", Long.toString(Prefs.PREF_USER_KEY.get())));
        headers.add(new BasicNameValuePair("userid", Prefs.PREF_USER_ID.get()));

        // 통신
        return new UrlConnectionBuilder(url)
                .setMethod("GET")
                .setHeaders(headers)
                .execute();
    }
}
