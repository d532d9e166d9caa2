package com.valmelia.messagepod_display_android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmelia.messagepod_display_android.application.GlobalApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * getLang, getIPAddress, getDeviceUUID, getDeviceName and getAppVersion give the defaults of
 * Prefs constants, so they run while Prefs loads and must not read Prefs themselves.
 */
public class CommonUtil {

    /**
     * Watch, embed, shorts and youtu.be links; group 1 is the 11-character video id.
     */
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:\\S*&)?v=|embed/|shorts/)|youtu\\.be/)([\\w-]{11})\\S*$");

    private static final String DEVICE_PREF_NAME = "pref_device";
    private static final String DEVICE_PREF_UUID = "uuid";

    /**
     * The device's language code, e.g. "en" or "ko".
     */
    public static String getLang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The first non-loopback address of the wanted family, or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A random UUID made on first use and kept in its own preference file, so it stays the same
     * across restarts.
     */
    public static String getDeviceUUID() {
        SharedPreferences preferences = GlobalApplication.INSTANCE.getSharedPreferences(DEVICE_PREF_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(DEVICE_PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_PREF_UUID, uuid).commit();
        }
        return uuid;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * The manifest's versionName, or "" if the package cannot be read.
     */
    public static String getAppVersion() {
        try {
            return GlobalApplication.INSTANCE.getPackageManager().getPackageInfo(GlobalApplication.INSTANCE.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns true when every permission is granted. Otherwise the missing ones are requested with
     * requestCode and false is returned; the result arrives in the activity's
     * onRequestPermissionsResult.
     */
    public static boolean checkPermission(AppCompatActivity activity, String[] permissions, int requestCode) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Lower-case hex of the digest of the password's UTF-8 bytes. cryptType is a MessageDigest
     * algorithm name such as "SHA-256"; an empty or unknown one falls back to "SHA-256".
     */
    public static String getDigestString(String cryptType, String password) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(cryptType);
        } catch (NoSuchAlgorithmException e) {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e2) {
                throw new IllegalStateException(e2);
            }
        }
        byte[] hash = digest.digest(password.getBytes(Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        for (byte b : hash) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * "0aFF" gives {0x0a, (byte) 0xff}. Both cases are accepted.
     */
    public static byte[] hexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    public static boolean isYoutubeUrl(String text) {
        return YOUTUBE_PATTERN.matcher(text).matches();
    }

    /**
     * Only an http or https address with nothing around it, since the text is loaded as it is.
     */
    public static boolean isWebUrl(String text) {
        return URLUtil.isNetworkUrl(text) && Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * The video id of a link that isYoutubeUrl accepts, otherwise null.
     */
    public static String getYoutubeId(String url) {
        Matcher matcher = YOUTUBE_PATTERN.matcher(url);
        return matcher.matches() ? matcher.group(1) : null;
    }
}
