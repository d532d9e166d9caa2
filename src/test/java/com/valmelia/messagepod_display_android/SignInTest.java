package com.valmelia.messagepod_display_android;

import android.content.Intent;

import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.login.LoginActivity;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void signInReachesMainScreen() throws Exception {
        LoginActivity login = launch().get();
        Intent next = signIn(login, "display", "display1234");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(100L, (long) Prefs.PREF_USER_KEY.get());
        assertEquals(1L, (long) Prefs.PREF_ENTERPRISE_KEY.get());
        assertEquals("127.0.0.1:30030", Prefs.PREF_CHAT_SERVER.get());
        assertEquals("127.0.0.1:44000", Prefs.PREF_FILE_SERVER.get());
        assertFalse(((String) Prefs.PREF_SOCKET_SESSION_ID.get()).isEmpty());
    }
}
