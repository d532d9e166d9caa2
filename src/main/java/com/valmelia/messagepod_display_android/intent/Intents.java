/*
 * Holds the integer request codes used for permission requests and for taking a picture.
 */
package com.valmelia.messagepod_display_android.intent;

public class Intents {
    //パーミッションだけではなく、カメラ起動などの要求コードもここに置く

    public static final int REQUEST_CODE_PERMISSIONS = 100;
    public static final int REQUEST_CODE_TAKE_A_PICTURE = 200;

}
