/*
 * Exercises sign-in against StubServers: a good login stores the account data and moves to
 * MainActivity, the login button follows the fields, a failed login keeps the user on the form
 * with a toast, a stored login skips the form, and ChatDService is checked directly for a refused
 * login and for packet size.
 */
package com.valmelia.messagepod_display_android;

import android.content.Intent;
import android.widget.EditText;

import com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.login.LoginActivity;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.util.ChatCipherUtil;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void signInReachesMainScreen() throws Exception {
        LoginActivity login = launch().get();
        assertFalse(login.findViewById(R.id.login_btn_login).isEnabled());
        Intent next = signIn(login, "display", "display1234");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // These are the values the server gives for the display account: user key 100, enterprise
        // key 1, and the chat and file servers on ports 30030 and 44000 of StubServers.HOST.
        assertEquals(100L, (long) Prefs.PREF_USER_KEY.get());
        assertEquals(1L, (long) Prefs.PREF_ENTERPRISE_KEY.get());
        assertEquals(StubServers.HOST + ":30030", Prefs.PREF_CHAT_SERVER.get());
        assertEquals(StubServers.HOST + ":44000", Prefs.PREF_FILE_SERVER.get());
        // The stored password is the SHA-256 digest of the typed one.
        assertEquals(CommonUtil.getDigestString("SHA-256", "display1234"), Prefs.PREF_PASSWORD.get());
        assertFalse(((String) Prefs.PREF_SOCKET_SESSION_ID.get()).isEmpty());
    }

    @Test
    public void loginButtonIsEnabledOnlyWhileEveryFieldIsFilled() {
        LoginActivity login = launch().get();
        int[] fields = {R.id.login_et_domain, R.id.login_et_user_id, R.id.login_et_password};
        for (int field : fields) {
            ((EditText) login.findViewById(field)).setText("x");
        }
        assertTrue(login.findViewById(R.id.login_btn_login).isEnabled());
        // Each field is emptied alone and refilled before the next, so the button must go off
        // whenever any one of the three is blank.
        for (int field : fields) {
            ((EditText) login.findViewById(field)).setText("");
            assertFalse(login.findViewById(R.id.login_btn_login).isEnabled());
            ((EditText) login.findViewById(field)).setText("x");
        }
    }

    @Test
    public void wrongPasswordOrSilentServerStaysOnLogin() throws Exception {
        LoginActivity login = launch().get();
        failSignIn(login, StubServers.HOST, "display1234-wrong");
        // Nothing listens on this loopback address, so the gateway does not answer.
        failSignIn(login, "127.0.0.254", "display1234");
        // Neither failed attempt may store a password, so the pref still holds the empty string.
        assertEquals("", Prefs.PREF_PASSWORD.get());
    }

    private void failSignIn(LoginActivity login, String domain, String password) throws Exception {
        // Clearing old toasts makes the await below wait for this attempt's toast, not one left
        // from an earlier attempt.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_et_domain)).setText(domain);
        ((EditText) login.findViewById(R.id.login_et_user_id)).setText("display");
        ((EditText) login.findViewById(R.id.login_et_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        await("login failure toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.err_login_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedLoginGoesStraightToMainScreenWhichConnects() throws Exception {
        signIn(launch().get(), "display", "display1234");
        // The login saved by signIn must still be there after freshProcess, because the next
        // LoginActivity starts MainActivity at once, with no typing.
        freshProcess();

        LoginActivity again = launch().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        await("chat connection", () -> ChatDService.getInstance().isConnected());
    }

    /** A refused sign-in is no connection, and a packet is its header and body alone. */
    @Test
    public void refusedSignInIsNoConnectionAndPacketsCarryTheirBodyOnly() throws Exception {
        launch();
        Prefs.PREF_USER_ID.set("display");
        Prefs.PREF_PASSWORD.set(CommonUtil.getDigestString("SHA-256", "display1234-wrong"));
        // connectToChatServer returns false when the server refuses the wrong password digest
        // stored above.
        assertFalse(ChatDService.getInstance().connectToChatServer(StubServers.HOST + ":30030"));
        // For the body "{}" the packet must be 16 + 2 + 1 = 19 bytes long.
        assertEquals(16 + "{}".length() + 1, ChatCipherUtil.makePacket_NET_AUTH("{}").length);
    }
}
