package com.valmelia.messagepod_display_android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;
import com.valmelia.messagepod_display_android.io.http.gigapod.FileDownloadWorker;

import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.gigapod.GigapodFileListFragment;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.SettingFragment;
import com.valmelia.messagepod_display_android.ui.main.adapter.GigaPodPagerAdapter;
import com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GigaPodTest extends AppTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedFilesArePagedAndDownloadedWhole() throws Exception {
        final MainActivity main = signInToMain().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final OneFragmentActivity settings = Robolectric.buildActivity(OneFragmentActivity.class, settingsIntent).setup().get();
        PreferenceFragmentCompat settingFragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(SettingFragment.class.getName());
        settingFragment.findPreference(Prefs.PREF_GIGAPOD_ENABLED.name()).performClick();

        Intent listIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        final OneFragmentActivity list = Robolectric.buildActivity(OneFragmentActivity.class, listIntent).setup().get();
        assertTrue(list.getSupportFragmentManager().findFragmentByTag(GigapodFileListFragment.class.getName()) != null);
        gigapodLogin("display1234");
        final RecyclerView grid = list.findViewById(R.id.gigapod_file_list_rcv);
        await("signed in", () -> (boolean) Prefs.PREF_GIGAPOD_LOGGED_IN.get() && grid.getChildCount() == 2);
        click(grid, "MyFolder");
        await("MyFolder", () -> "Slides".equals(name(grid, 0)) && "Archive".equals(name(grid, 1)));
        click(grid, "Slides");
        await("Slides", () -> "sunrise.png".equals(name(grid, 0)));
        list.findViewById(R.id.gigapod_file_list_tv_move_to_parent).performClick();
        await("parent", () -> "Slides".equals(name(grid, 0)));
        click(grid, "Slides");
        await("Slides again", () -> grid.getAdapter().getItemCount() == 3 && "chime.wav".equals(name(grid, 2)));
        shadowOf(list).clickMenuItem(R.id.action_select);
        await("selection stored", list::isFinishing);
        shadowOf(settings).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
        assertTrue((boolean) Prefs.PREF_GIGAPOD_ENABLED.get());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);

        final RecyclerView pager = main.findViewById(R.id.main_pager);
        assertTrue(pager.getAdapter() instanceof GigaPodPagerAdapter);
        await("three pages", () -> pager.getAdapter().getItemCount() == 3);
        String[] names = {"sunrise.png", "harbour.png", "chime.wav"};
        final GigaPodPagerAdapter adapter = (GigaPodPagerAdapter) pager.getAdapter();
        for (int i = 0; i < names.length; i++) {
            final File cached = Caches.FILE.prepareCacheFile(names[i]);
            final byte[] served = Files.readAllBytes(new File("stubs/data/gigapod/files/" + names[i]).toPath());
            final int page = i;
            if (i > 0) pager.smoothScrollToPosition(page);
            long end = System.currentTimeMillis() + 10000;
            while (adapter.getCurPosition() != page && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
            System.out.println("PAGE " + page + " cur=" + adapter.getCurPosition() + " child=" + pager.getChildCount());
            await(names[i], () -> cached.length() == served.length);
            assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
        }
        for (int k = 0; k < 40; k++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20); }
        View page = pager.findViewHolderForAdapterPosition(2).itemView;
        com.google.android.exoplayer2.ui.PlayerView pv = page.findViewById(R.id.layout_paging_item_audio);
        System.out.println("AUDIO player=" + (pv == null ? "nopv" : pv.getPlayer() == null ? "null" : pv.getPlayer().getPlaybackState() + " pos " + pv.getPlayer().getCurrentPosition()));
        System.out.println("WORKS " + WorkManager.getInstance(main).getWorkInfosByTag(FileDownloadWorker.class.getName()).get());
        screenshot(main, "gigapod-main.png");
    }

    private static void gigapodLogin(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_et_domain)).setText("127.0.0.1:8087");
        ((EditText) dialog.findViewById(R.id.login_et_user_id)).setText("display");
        ((EditText) dialog.findViewById(R.id.login_et_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String name(RecyclerView grid, int i) {
        View child = grid.getChildAt(i);
        return child == null ? null : ((android.widget.TextView) child.findViewById(R.id.layout_gigapod_item_name)).getText().toString();
    }

    private static void click(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(name(grid, i))) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
