package com.valmelia.messagepod_display_android.event;

/**
 * Carries a permission request result to the fragments of OneFragmentActivity. grantResults may
 * be empty when the request was interrupted.
 */
public class RequestPermissionsResult {
    public RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int requestCode;
    public String[] permissions;
    public int[] grantResults;
}
