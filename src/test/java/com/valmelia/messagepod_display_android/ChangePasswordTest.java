/*
 * Exercises the change-password screen both from Settings and when sign-in reports an expired
 * password, with accounts and password checks held by stubserver.Org. openFromSettings walks from
 * the login screen through the main screen and Settings to the change row. At each step it builds
 * the next Robolectric activity from the Intent the previous one started, and it returns once
 * policy finds the password policy shown. change fills both fields and taps OK; expectToast does
 * the same and compares the latest toast with an expected string. The last two tests hold back or
 * break the policy request, then wait on AsyncTask's pool through awaitPolicyRequest.
 */
package com.valmelia.messagepod_display_android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.ChangePasswordFragment;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.login.LoginActivity;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.SettingFragment;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Change password, from Settings and when the chat server asks for it at sign-in. Each test uses
 * its own account, since the stand-in keeps a change for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends AppTestBase {

    @Test
    public void newPasswordFromSettingsIsChangedAtServerAndStored() throws Exception {
        OneFragmentActivity screen = openFromSettings("display", "display1234").get();
        // The policy shows on two lines: the type A policy string formatted with 8 and 3, then the
        // past-password rule.
        assertEquals(screen.getString(R.string.pwd_policy_info_m_type_a, 8, 3) + "\n"
                + screen.getString(R.string.pwd_policy_res_pastpass), policy(screen).getText().toString());
        // The should-change notice stays hidden when the screen is reached from Settings; the
        // expired-password path shows it.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_should_change).getVisibility());

        change(screen, "display5678", "display5678");
        await("screen closed", screen::isFinishing);
        assertEquals(screen.getString(R.string.common_change_password_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new password comes back in plain form in the result Intent's "password" extra, while
        // Prefs keeps only its SHA-256 digest.
        assertEquals("display5678", shadowOf(screen).getResultIntent().getStringExtra("password"));
        assertEquals(CommonUtil.getDigestString("SHA-256", "display5678"), Prefs.PREF_PASSWORD.get());
        // On the server side, the account now accepts the new password and rejects the old one.
        Org.Account account = Org.get().account("display");
        assertTrue(Org.get().checkPassword(account, "display5678"));
        assertFalse(Org.get().checkPassword(account, "display1234"));
    }

    @Test
    public void localChecksInOrderThenServerPolicyMessage() throws Exception {
        OneFragmentActivity screen = openFromSettings("alice", "alice1234").get();
        expectToast(screen, "", "", R.string.pwd_error_empty);
        // too short and mismatched: the length is checked first
        expectToast(screen, "ab1", "ab2", R.string.pwd_policy_minlen);
        // Both entries pass the length check, so the mismatch is what gets reported.
        expectToast(screen, "alice5678", "alice5679", R.string.pwd_confirm_not_match);
        // long enough but letters only: the stand-in answers 1003 (policy type A)
        expectToast(screen, "alicealice", "alicealice", R.string.pwd_policy_res_type_a);
        // None of the rejected attempts closed the screen or replaced the stored digest, which is
        // still that of alice1234.
        assertFalse(screen.isFinishing());
        assertEquals(CommonUtil.getDigestString("SHA-256", "alice1234"), Prefs.PREF_PASSWORD.get());
    }

    @Test
    public void expiredPasswordAtSignInLeadsToChangeAndThenToMainScreen() throws Exception {
        ActivityController<LoginActivity> lc = launch();
        Intent next = signIn(lc.get(), "expired", "expired1234");
        // For an expired account, signing in starts the change screen instead of the main screen.
        assertEquals(OneFragmentActivity.class.getName(), next.getComponent().getClassName());
        // Paused as it would be when the change screen covers it; it is resumed only after the
        // result has been handed back.
        lc.pause();
        ActivityController<OneFragmentActivity> pc = Robolectric.buildActivity(OneFragmentActivity.class, next).setup();
        OneFragmentActivity screen = pc.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_should_change).getVisibility());
        policy(screen);

        change(screen, "expired5678", "expired5678");
        await("screen closed", screen::isFinishing);
        pc.pause();
        // Robolectric does not pass results between separately built activities, so the change
        // screen's result code and Intent are delivered to the login screen by hand, with the
        // Intent that started it as the request.
        shadowOf(lc.get()).receiveResult(next, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        lc.resume();
        // Polls until the login screen, now holding the result, has started its next screen.
        await("main screen", () -> shadowOf(lc.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(lc.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CommonUtil.getDigestString("SHA-256", "expired5678"), Prefs.PREF_PASSWORD.get());
        // a session of its own, signed in with the new password
        assertFalse(((String) Prefs.PREF_SOCKET_SESSION_ID.get()).isEmpty());
    }

    /**
     * Signs in from the launcher, opens Settings from the main screen's menu and taps Change
     * password; returns the change screen once its policy has loaded.
     */
    private static ActivityController<OneFragmentActivity> openFromSettings(String id, String password) throws Exception {
        // Robolectric only records started activities, so each next Intent is taken from
        // getNextStartedActivity and built into a running activity.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, signIn(launch().get(), id, password)).setup();
        shadowOf(mc.get()).clickMenuItem(R.id.menu_main_settings);
        mc.pause();
        ActivityController<OneFragmentActivity> sc = Robolectric.buildActivity(OneFragmentActivity.class,
                shadowOf(mc.get()).getNextStartedActivity()).setup();
        SettingFragment settings = (SettingFragment) sc.get().getSupportFragmentManager()
                .findFragmentByTag(SettingFragment.class.getName());
        RecyclerView list = settings.getListView();
        // The Settings list is a RecyclerView; the preference key gives the row's adapter
        // position, which is scrolled to so that a holder exists to click.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("PREF_CHANGE_PASSWORD");
        list.scrollToPosition(pos);
        // scrollToPosition only requests layout, so the holder appears once layout has run.
        await("change password row", () -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        sc.pause();
        ActivityController<OneFragmentActivity> pc = Robolectric.buildActivity(OneFragmentActivity.class,
                shadowOf(sc.get()).getNextStartedActivity()).setup();
        policy(pc.get());
        return pc;
    }

    /** The policy text, once it shows. */
    private static TextView policy(Activity screen) throws Exception {
        TextView policy = screen.findViewById(R.id.tv_pwd_policy);
        // The policy view turns visible only after the policy has loaded;
        // unreachableGatewayShowsNoPolicy expects it to stay GONE.
        await("policy", () -> policy.getVisibility() == View.VISIBLE);
        return policy;
    }

    private static void change(Activity screen, String pwd, String confirm) {
        ((EditText) screen.findViewById(R.id.et_new_pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.et_new_pwd_confirm)).setText(confirm);
        screen.findViewById(R.id.btn_change_ok).performClick();
    }

    private static void expectToast(Activity screen, String pwd, String confirm, int message) throws Exception {
        // Cleared so the wait below picks up this attempt's toast, not an earlier one.
        ShadowToast.reset();
        change(screen, pwd, confirm);
        await("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Leaving the screen before its policy arrives: the app goes on. */
    @Test
    public void leavingBeforeThePolicyArrives() throws Exception {
        signIn(launch().get(), "carol", "carol1234");
        // the policy request waits in line behind this one until the screen is gone
        final CountDownLatch gone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gone.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The screen is destroyed while its policy request is still queued, so the result arrives
        // for a screen that is gone.
        changeScreen().pause().stop().destroy();
        gone.countDown();
        // Releasing the latch lets the queued request run; the test passes if it finishes without
        // an exception.
        awaitPolicyRequest();
    }

    /** The gateway gone when the screen opens: no policy shows, and the app goes on. */
    @Test
    public void unreachableGatewayShowsNoPolicy() throws Exception {
        signIn(launch().get(), "bob", "bob1234");
        // Changed after sign-in, so only later requests, such as the policy request, go to that
        // address.
        Prefs.PREF_DOMAIN.set("127.0.2.1"); // nothing listens there
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread would not fail the test by itself, so the default
        // handler records it for the check after finally, and the previous handler is restored
        // even if the body fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            OneFragmentActivity screen = changeScreen().get();
            awaitPolicyRequest();
            assertEquals(View.GONE, screen.findViewById(R.id.tv_pwd_policy).getVisibility());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    private static ActivityController<OneFragmentActivity> changeScreen() {
        // Opens the change screen directly, without going through Settings, by passing the
        // fragment's class name to OneFragmentActivity.getIntent.
        return Robolectric.buildActivity(OneFragmentActivity.class, OneFragmentActivity.getIntent(
                RuntimeEnvironment.getApplication(), ChangePasswordFragment.class.getName(), null)).setup();
    }

    private static void awaitPolicyRequest() throws Exception {
        // AsyncTask's SERIAL_EXECUTOR hands its tasks to THREAD_POOL_EXECUTOR, so an idle pool
        // means the policy request has run.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done when no worker is busy and nothing is queued; the main looper is then idled so the
        // request's main-thread result is handled.
        await("policy request done", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
