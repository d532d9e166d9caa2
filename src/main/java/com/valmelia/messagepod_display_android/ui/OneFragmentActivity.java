/*
 * Hosts one fragment, chosen by the class name carried in the launching intent, and passes the
 * intent's other extras to it as arguments. start and getIntent add that name, and onCreate
 * removes it before it builds the fragment. The chat connection opens on every resume and closes
 * on every pause. Activity results and permission results are posted on the default EventBus so
 * that the hosted fragment can receive them.
 */
package com.valmelia.messagepod_display_android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valmelia.messagepod_display_android.event.ActivityResultEvent;
import com.valmelia.messagepod_display_android.event.RequestPermissionsResult;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatConnectTask;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService;
import com.valmelia.messagepod_display_android.storage.Prefs;

import org.greenrobot.eventbus.EventBus;

public class OneFragmentActivity extends AppCompatActivity {

    public static final String EXTRA_FRAGMENT_NAME = "fragmentName";

    public static void start(AppCompatActivity source, String fragmentName, @Nullable Bundle data) {
        source.startActivity(getIntent(source, fragmentName, data));
    }

    /**
     * Use this overload when the caller needs the result, for example the password that
     * ChangePasswordFragment returns.
     */
    public static void start(AppCompatActivity source, String fragmentName, @Nullable Bundle data, int requestCode) {
        source.startActivityForResult(getIntent(source, fragmentName, data), requestCode);
    }

    /**
     * A null bundle is replaced by a new one, and a bundle that is passed in gets the fragment
     * name added to it directly.
     */
    public static Intent getIntent(Context context, String fragmentName, @Nullable Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        data.putString(EXTRA_FRAGMENT_NAME, fragmentName);
        return new Intent(context, OneFragmentActivity.class).putExtras(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes with RESULT_OK and no data, and the call still goes on to the
            // superclass handler.
            setResult(Activity.RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Bundle argBundle = getIntent().getExtras();
        String fragmentName = argBundle.getString(EXTRA_FRAGMENT_NAME);
        // Removing the name leaves only the caller's extras as arguments; ChangePasswordFragment,
        // for example, reads its isWhenLogin flag from them.
        argBundle.remove(EXTRA_FRAGMENT_NAME);
        // fragmentName has to be the full class name of a Fragment that has a public no-argument
        // constructor.
        Fragment fragment = Fragment.instantiate(this, fragmentName, argBundle);
        ft.add(android.R.id.content, fragment, fragmentName);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chat server address stored in Prefs goes to the background connect task, and onPause
        // disconnects, so each return to this screen connects again.
        new ChatConnectTask().execute((String) Prefs.PREF_CHAT_SERVER.get());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatDService.getInstance().disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EventBus.getDefault().post(new RequestPermissionsResult(requestCode, permissions, grantResults));
    }

}
