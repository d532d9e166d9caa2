package com.valmelia.messagepod_display_android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatDClient;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService;
import com.valmelia.messagepod_display_android.io.tcp.file.FileDService;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.login.LoginActivity;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stubserver.StubServers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers and drives the app from its launcher, as a person would.
 */
public abstract class AppTestBase {

    @BeforeClass
    public static void startServers() throws Exception {
        // Another run on this machine may hold the stand-ins' ports: take a free loopback address.
        for (int i = 1; System.getProperty("stubs.host") == null; i++) {
            if (i > 255) {
                throw new IOException("port 84 (the stand-in gateway's) can't be bound on 127.0.0.1-255");
            }
            try (ServerSocket probe = new ServerSocket(Defs.PORT_GATEWAY, 1, InetAddress.getByName("127.0.0." + i))) {
                System.setProperty("stubs.host", "127.0.0." + i);
            } catch (IOException busy) {
                // taken
            }
        }
        StubServers.start();
    }

    /**
     * A new process's state: the app's singletons are dropped, and WorkManager is set up as its
     * provider would do on a device (Robolectric starts no content provider).
     */
    @Before
    public void freshProcess() throws Exception {
        resetStatic(ChatDService.class, "INSTANCE");
        resetStatic(FileDService.class, "INSTANCE");
        resetStatic(EventBus.class, "defaultInstance");
        Prefs.INSTANCE = null;
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }

    /** The app's singletons outlive a test; each test starts from a new process's state. */
    private static void resetStatic(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        if (old instanceof ChatDService) {
            ChatDClient client = (ChatDClient) field(old, "mClient");
            client.disconnect(true);
        }
        f.set(null, null);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    public static ActivityController<LoginActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return loginController = Robolectric.buildActivity(LoginActivity.class).setup();
    }

    private static ActivityController<LoginActivity> loginController;

    /** Types the login and taps the button; returns the activity the app starts next, if any. */
    public static Intent signIn(Activity login, String id, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_et_domain)).setText(StubServers.HOST);
        ((EditText) login.findViewById(R.id.login_et_user_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_et_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        await("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing());
        if (login.isFinishing() && loginController != null && loginController.get() == login) {
            // The finished login screen goes away, as it would on a device.
            loginController.pause().stop().destroy();
        }
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in as the display from the launcher and opens the main screen the app asked for. */
    public static ActivityController<MainActivity> signInToMain() throws Exception {
        Intent next = signIn(launch().get(), "display", "display1234");
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
