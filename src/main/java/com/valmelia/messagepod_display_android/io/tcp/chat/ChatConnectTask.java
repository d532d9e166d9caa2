/*
 * Runs ChatDService's connectToChatServer with the first parameter on a background thread and
 * returns its Boolean result.
 */
package com.valmelia.messagepod_display_android.io.tcp.chat;

import android.os.AsyncTask;

public class ChatConnectTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        return ChatDService.getInstance().connectToChatServer(params[0]);
    }
}
