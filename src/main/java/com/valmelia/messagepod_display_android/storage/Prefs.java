/*
 * Typed key-value settings backed by one private SharedPreferences file, where each enum constant
 * is a key named after itself, with a declared value type and a default. get() and set() open the
 * file through the application context when needed, then branch on the declared type to choose the
 * matching typed read or write. All constants share the static INSTANCE handle, which onCreate
 * sets, and onDestroy blanks the stored password.
 */
package com.valmelia.messagepod_display_android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.GlobalApplication;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import java.util.Set;

/**
 * Defaults are evaluated once, when the enum class first initializes, so
 * GlobalApplication.INSTANCE must already exist before any constant is touched, because
 * PREF_CALL_MESSAGE and PREF_EMPTY_MESSAGE read string resources through it and get() and set()
 * fall back to it.
 */
public enum Prefs {
    /**
     * The stored key is the constant's name(), so renaming a constant leaves its earlier saved
     * value unreachable.
     */
    PREF_ENTERPRISE_KEY(Long.class, 0L),
    PREF_ENTERPRISE_CODE(String.class, 0L),
    PREF_DOMAIN(String.class, ""),
    PREF_USER_ID(String.class, ""),
    PREF_PASSWORD(String.class, ""),
    PREF_USER_KEY(Long.class, 0L),
    PREF_USER_NAME(String.class, ""),
    PREF_TOKEN(String.class, ""),
    PREF_REFRESH_TOKEN(String.class, ""),
    PREF_GCM_TOKEN(String.class, ""),
    PREF_CHAT_SERVER(String.class, ""),
    /**
     * Constants declared with only a type get a null default, which get() turns into "" for String
     * and false for Boolean but returns as null for Set.
     */
    PREF_WEB_SERVER(String.class),
    PREF_GROUP_SERVER(String.class),
    PREF_IMAGE_SERVER(String.class),
    PREF_FILE_SERVER(String.class),
    PREF_SERVICE_NOTI_SERVER(String.class),
    PREF_CRYPT_TYPE(String.class),
    PREF_IS_REPAIRING(Integer.class, 0),
    PREF_MESSAGE_PERIOD(Integer.class, 0),
    PREF_CHAT_PERIOD(Integer.class, 0),
    PREF_FILE_PERIOD(Integer.class, 0),
    PREF_TRANSFER_LIMIT(Integer.class, 0),
    PREF_EXIST_NOTICE(Boolean.class),
    PREF_EXTERNAL_STORAGE(Set.class),
    PREF_EXTERNAL_STORAGE_FLAG(Boolean.class),
    PREF_IS_FILE_RESTRICTION(String.class),
    PREF_FILE_EXTENSIONS(Set.class),
    PREF_COPY_RESTRICTION(Boolean.class),
    PREF_ADDRESS(String.class),
    PREF_SOCKET_SESSION_ID(String.class),
    PREF_SERVER_NUM(Integer.class, 0),
    PREF_USE_SECRET_CHAT(Boolean.class, false),
    PREF_LANG(String.class, CommonUtil.getLang()),
    PREF_DEVICE_IP_ADDRESS(String.class, CommonUtil.getIPAddress(true)),
    PREF_DEVICE_ID(String.class, CommonUtil.getDeviceUUID()),
    PREF_DEVICE_TYPE(String.class, "Android"),
    PREF_DEVICE_NAME(String.class, CommonUtil.getDeviceName()),
    PREF_APP_VERSION(String.class, CommonUtil.getAppVersion()),
    /**
     * On an SDK 30 device this default is "Android 30".
     */
    PREF_OS_VERSION(String.class, "Android " + Build.VERSION.SDK_INT),
    PREF_LATEST_PROFILE_IMAGE_DATE(String.class, "1970-01-01T00:00:00.000Z"),
    PREF_LATEST_STICKER_VERSION(String.class, ""),
    PREF_ALARM_PUSH(Boolean.class, true),
    PREF_ALARM_SOUND(Boolean.class, true),
    PREF_ALARM_VIBRATE(Boolean.class, true),
    PREF_ALARM_PREVIEW(Boolean.class, true),
    PREF_PAGING_LOOPING(Boolean.class, true),
    /**
     * Until set, get() returns 60000L for this key.
     */
    PREF_TIME_INTERVAL(Long.class, 60000L),
    PREF_NEW_MESSAGE_TYPE(Integer.class, 0),
    PREF_TEXT_COLOR(Integer.class, Color.parseColor("#FFFFFF")),
    PREF_TEXT_SIZE(Integer.class, 40),
    PREF_BG_COLOR(Integer.class, Color.parseColor("#000000")),
    PREF_SHOW_TIME_BOARD(Boolean.class, true),
    PREF_IMAGE_SCALE_TYPE(Integer.class, 0),
    PREF_CALL_ENABLE(Boolean.class, false),
    PREF_CALL_MESSAGE(String.class, GlobalApplication.INSTANCE.getString(R.string.setting_call_message_default)),
    PREF_EMPTY_MESSAGE(String.class, GlobalApplication.INSTANCE.getString(R.string.setting_empty_message_default)),
    PREF_PAGING_PERIOD(Integer.class, 30),
    PREF_PAGING_LIMIT(Integer.class, 100),
    PREF_CURRENT_PRINTER(String.class, ""),
    PREF_SELF_CAMERA_ENABLE(Boolean.class, false),
    PREF_GIGAPOD_SERVER(String.class, ""),
    PREF_GIGAPOD_ID(String.class, ""),
    PREF_GIGAPOD_PASSWORD(String.class, ""),
    PREF_GIGAPOD_ENABLED(Boolean.class, false),
    PREF_GIGAPOD_LOGGED_IN(Boolean.class, false);

    private static final String PREF_NAME = "pref_messagepod_direct_display";
    /**
     * Shared by every constant; it stays null until onCreate runs, and get() and set() call
     * onCreate themselves when it is.
     */
    public static SharedPreferences INSTANCE;
    private Class<?> type;
    private Object defaultValue;

    public static void onCreate(Context context) {
        INSTANCE = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    Prefs(Class<?> clazz) {
        this(clazz, null);
    }

    Prefs(Class<?> type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * The unchecked cast means the caller's target type must match the declared type or a
     * ClassCastException appears at the call site; for example, Integer size =
     * PREF_TEXT_SIZE.get() yields 40 before anything is stored.
     */
    public <T> T get() {
        if (INSTANCE == null) {
            onCreate(GlobalApplication.INSTANCE);
        }
        /** Integer type **/
        if (type  == Integer.class) {
            // The default is unboxed here, so an Integer constant needs a non-null default.
            return (T)Integer.valueOf(INSTANCE.getInt(name(), (Integer)defaultValue));
        } else if (type == Long.class) {
            return (T)Long.valueOf(INSTANCE.getLong(name(), (long)defaultValue));
        }
        /** String type **/
        else if (type == String.class) {
            return (T)INSTANCE.getString(name(), defaultValue != null ? defaultValue.toString() : "");
        }
        /** Boolean type **/
        else if (type == Boolean.class) {
            // A Boolean constant with no default reads as false rather than null.
            return (T)Boolean.valueOf(INSTANCE.getBoolean(name(), defaultValue != null ? (Boolean)defaultValue : false));
        }
        /** Set type **/
        else if (type == Set.class) {
            return (T)INSTANCE.getStringSet(name(), (Set<String>)defaultValue);
        }
        /** Object type **/
        return (T)defaultValue;
    }

    /**
     * The value must be of the constant's declared type: a mismatch throws ClassCastException, and
     * null fails when unboxed for Integer, Long or Boolean.
     */
    public void set(Object value) {
        if (INSTANCE == null) {
            onCreate(GlobalApplication.INSTANCE);
        }
        SharedPreferences.Editor edit = INSTANCE.edit();
        /** Integer type **/
        if (type == Integer.class) {
            edit.putInt(name(), (Integer)value);
        }
        /** Long type **/
        if (type == Long.class) {
            edit.putLong(name(), (Long)value);
        }
        /** String type **/
        else if (type == String.class) {
            edit.putString(name(), (String)value);
        }
        /** Boolean type **/
        else if (type == Boolean.class) {
            edit.putBoolean(name(), (Boolean)value);
        }
        /** Set type **/
        else if (type == Set.class) {
            edit.putStringSet(name(), (Set<String>)value);
        }
        // apply() updates the in-memory values at once, so a following get() sees the new value,
        // while the disk write happens in the background.
        edit.apply();
    }

    /**
     * Only the password is blanked; every other setting, tokens included, stays stored.
     */
    public static void onDestroy() {
        PREF_PASSWORD.set("");
    }
}
