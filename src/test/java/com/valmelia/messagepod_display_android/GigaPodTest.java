/*
 * Drives GigaPod mode through the app's own screens: signs in to the main screen, opens Settings
 * from its menu, turns GigaPod on to reach the file list, signs in through that list's dialog,
 * browses folders and selects files. The fields main, settingsIntent, settings, listIntent, list
 * and grid are filled by openFileList and read by the later helpers, so openFileList must run
 * before any of them. Activities are built one by one, and the test passes each activity result
 * back to the screen that asked for it. Other tests build the grid and pager adapters directly,
 * and two tests answer one sign-in from a socket the test itself opens.
 */
package com.valmelia.messagepod_display_android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDB;
import com.valmelia.messagepod_display_android.io.http.gigapod.FileDownloadWorker;
import com.valmelia.messagepod_display_android.model.data.gigapod.GigapodFile;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.gigapod.GigapodFileListFragment;
import com.valmelia.messagepod_display_android.ui.gigapod.adapter.GigapodFileGridAdapter;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.SettingFragment;
import com.valmelia.messagepod_display_android.ui.main.adapter.GigaPodPagerAdapter;
import com.valmelia.messagepod_display_android.util.PagingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GigaPod mode: files picked in the GigaPod file list (opened from Settings) are paged on the main
 * screen, each fetched from the stand-in GigaPod server into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class GigaPodTest extends AppTestBase {

    /**
     * The Slides folder's contents in the order the grid lists them; the first two are pictures
     * and the third is audio, which the page loop's image and audio checks rely on.
     */
    private static final String[] SLIDES = {"sunrise.png", "harbour.png", "chime.wav"};

    /**
     * Set by the test before openFileList to reuse a signed-in main screen; otherwise openFileList
     * signs in and sets it.
     */
    private MainActivity main;
    private Intent settingsIntent;
    private OneFragmentActivity settings;
    /**
     * Kept so the list's result can be handed back to settings against the intent that started it.
     */
    private Intent listIntent;
    private OneFragmentActivity list;
    /**
     * The file list's grid, read by cell, nameAt and names.
     */
    private RecyclerView grid;

    @Test
    public void filesSelectedInTheListArePagedAndDownloadedWhole() throws Exception {
        openFileList();
        signInToGigaPod("display1234");
        openFolder("MyFolder", "Slides", "Archive");
        openFolder("Slides", SLIDES);
        await("thumbnail", () -> ((ImageView) cell("sunrise.png").findViewById(R.id.layout_gigapod_item_image))
                .getDrawable() instanceof BitmapDrawable);
        // Going up from Slides must show MyFolder's contents again, and Slides is opened a second
        // time to check the list still works after a trip to the parent.
        list.findViewById(R.id.gigapod_file_list_tv_move_to_parent).performClick();
        await("parent folder", () -> Arrays.asList("Slides", "Archive").equals(names()));
        openFolder("Slides", SLIDES);
        final RecyclerView pager = selectAndReturn();

        assertTrue(pager.getAdapter() instanceof GigaPodPagerAdapter);
        // One page per selected file: the folders of MyFolder are not selected, only the files
        // shown in Slides.
        await("three pages", () -> pager.getAdapter().getItemCount() == 3);
        for (int page = 0; page < SLIDES.length; page++) {
            if (page > 0) {
                nextPage(pager, page);
            }
            final File cached = Caches.FILE.prepareCacheFile(SLIDES[page]);
            final byte[] served = served(SLIDES[page]);
            // Each page's file must reach the exact size served before the bytes are compared;
            // page 0 starts downloading as soon as the pager shows it.
            await(SLIDES[page], () -> cached.length() == served.length);
            assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
            final View item = pager.findViewHolderForAdapterPosition(page).itemView;
            if (page < 2) {
                await("image shown", () -> ((ImageView) item.findViewById(R.id.layout_paging_item_iv_image))
                        .getDrawable() instanceof BitmapDrawable);
            } else {
                PlayerView player = item.findViewById(R.id.layout_paging_item_audio);
                // The audio page must play the cached copy rather than a stream from the server.
                assertEquals(Uri.fromFile(cached), player.getPlayer().getCurrentMediaItem().playbackProperties.uri);
            }
        }
        // Work is looked up by FileDownloadWorker's class name as its tag; three entries means one
        // download per file and no repeat for a page already fetched.
        assertEquals(3, downloadWork().size());
    }

    @Test
    public void wrongPasswordIsRefusedAndAskedAgain() throws Exception {
        openFileList();
        ShadowToast.reset();
        // The dialog is kept so the test can check that the one shown after the refusal is a new
        // one.
        AlertDialog first = signInToGigaPod("display1234-wrong");
        await("refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.err_auth), ShadowToast.getTextOfLatestToast());
        assertFalse((boolean) Prefs.PREF_GIGAPOD_LOGGED_IN.get());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cachedFileCountsAsCompleteOnlyAtItsListedSize() throws Exception {
        // Signed in first so the cache files below exist before the list is opened; openFileList
        // then reuses this main screen rather than signing in again.
        main = signInToMain().get();
        byte[] sunrise = served("sunrise.png");
        // sunrise.png is cut to half its listed size, while harbour.png and chime.wav are written
        // whole.
        write(Caches.FILE.prepareCacheFile("sunrise.png"), Arrays.copyOf(sunrise, sunrise.length / 2));
        write(Caches.FILE.prepareCacheFile("harbour.png"), served("harbour.png"));
        write(Caches.FILE.prepareCacheFile("chime.wav"), served("chime.wav"));

        openFileList();
        signInToGigaPod("display1234");
        openFolder("MyFolder", "Slides", "Archive");
        openFolder("Slides", SLIDES);
        final RecyclerView pager = selectAndReturn();
        await("three pages", () -> pager.getAdapter().getItemCount() == 3);
        // Every page is visited so each file gets its chance to be fetched.
        for (int page = 1; page < SLIDES.length; page++) {
            nextPage(pager, page);
        }
        final File cached = Caches.FILE.prepareCacheFile("sunrise.png");
        await("cut-off file fetched again", () -> cached.length() == sunrise.length);
        assertArrayEquals(sunrise, Files.readAllBytes(cached.toPath()));
        // One job only: the two files already at their full listed size are not fetched again, and
        // the half one is.
        assertEquals(1, downloadWork().size());
    }

    /** From the main screen's menu to Settings, where turning GigaPod on opens the file list. */
    private void openFileList() throws Exception {
        if (main == null) {
            main = signInToMain().get();
        }
        // Settings is started for a result, so the started intent is taken from the for-result
        // queue and kept for the hand-back in selectAndReturn.
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(OneFragmentActivity.class, settingsIntent).setup().get();
        // The preference is found by PREF_GIGAPOD_ENABLED's name; clicking it is what starts the
        // file list, also for a result.
        settingFragment().findPreference(Prefs.PREF_GIGAPOD_ENABLED.name()).performClick();

        listIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        list = Robolectric.buildActivity(OneFragmentActivity.class, listIntent).setup().get();
        // The list's fragment is registered under its class name, as the tag lookup here expects.
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag(GigapodFileListFragment.class.getName()));
        grid = list.findViewById(R.id.gigapod_file_list_rcv);
    }

    private PreferenceFragmentCompat settingFragment() {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName());
    }

    /** Types the server, id and password into the file list's login dialog and taps OK. */
    private AlertDialog signInToGigaPod(String password) throws Exception {
        // The login dialog is the most recent one shown, which openFileList's preference click or
        // a logout leaves up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_et_domain)).setText(StubServers.HOST + ":8087");
        ((EditText) dialog.findViewById(R.id.login_et_user_id)).setText("display");
        ((EditText) dialog.findViewById(R.id.login_et_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the right password waits here, for the logged-in flag and the two root folders; a
        // wrong one returns at once so the caller can wait for the refusal.
        if (password.equals("display1234")) {
            await("GigaPod sign-in", () -> (boolean) Prefs.PREF_GIGAPOD_LOGGED_IN.get()
                    && Arrays.asList("MyFolder", "ShareFolder").equals(names()));
        }
        return dialog;
    }

    private void openFolder(String name, String... expected) throws Exception {
        cell(name).performClick();
        // The names must match in order, so this also checks the grid's sort.
        await(name, () -> Arrays.asList(expected).equals(names()));
    }

    private View cell(String name) {
        // Only cells attached to the grid are searched, so the name must be on screen; otherwise
        // the error lists the names that are.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(nameAt(i))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name + " in " + names());
    }

    private String nameAt(int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.layout_gigapod_item_name)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(nameAt(i));
        }
        return names;
    }

    /** "Use these files", then back from Settings to the main screen. */
    private RecyclerView selectAndReturn() throws Exception {
        // Finishing the list is what sets its result code, so the test waits for that before
        // reading it.
        shadowOf(list).clickMenuItem(R.id.action_select);
        await("file list closed", list::isFinishing);
        // The list's result goes to settings and then settings' result to main, in that order, as
        // the screens would return on a device.
        shadowOf(settings).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
        // Home on Settings finishes it with its result, which main then receives.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        return main.findViewById(R.id.main_pager);
    }

    /**
     * Pages on as the app's paging timer does, once the downloads under way are done (the timer
     * waits 10 s or more between pages).
     */
    private void nextPage(RecyclerView pager, int page) throws Exception {
        // Paging is held back until every download job has ended, so the checks on the next page
        // never see a partial file from the page before.
        await("downloads done", () -> {
            for (WorkInfo info : downloadWork()) {
                if (!info.getState().isFinished()) return false;
            }
            return true;
        });
        ((PagingUtil) field(main, "mPagingUtil")).next();
        LinearLayoutManager layout = (LinearLayoutManager) pager.getLayoutManager();
        // Runs the looper 50 ms at a time, at most 200 times or 10 s of looper time, until the
        // wanted page fills the view and the smooth scroll has stopped.
        for (int frame = 0; frame < 200 && (layout.findFirstCompletelyVisibleItemPosition() != page
                || pager.getScrollState() != RecyclerView.SCROLL_STATE_IDLE); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(page, layout.findFirstCompletelyVisibleItemPosition());
    }

    private List<WorkInfo> downloadWork() throws Exception {
        // get blocks until WorkManager answers the query.
        return WorkManager.getInstance(main).getWorkInfosByTag(FileDownloadWorker.class.getName()).get();
    }

    private static byte[] served(String name) throws Exception {
        // A path relative to the test's working folder, where the GigaPod server's files are kept,
        // so the bytes read here are exactly the ones served.
        return Files.readAllBytes(new File("stubs/data/gigapod/files/" + name).toPath());
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void signingInToAnotherServerSendsItNoCookieOfTheFirst() throws Exception {
        openFileList();
        AlertDialog first = signInToGigaPod("display1234");
        // The other server answers the sign-in with success false; the test checks only which
        // cookies it was sent, not whether the sign-in worked.
        ServerSocket other = otherServer("200 OK", "{\"success\":false}");
        try {
            shadowOf(list).clickMenuItem(R.id.action_logout);
            // Logging out brings up a new login dialog, told apart from the first by identity.
            await("login dialog", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
            signInAt(other);
            await("sign-in at the other server", () -> otherAsked);
            // GPSID is the first server's cookie; the message shows every Cookie line the other
            // server got.
            assertFalse(otherCookies.toString(), otherCookies.toString().contains("GPSID"));
        } finally {
            other.close();
        }
    }

    @Test
    public void signInAnsweredWithAnotherSuccessStatusSucceeds() throws Exception {
        openFileList();
        // 201 rather than 200, with success true in the body, must still count as signed in.
        ServerSocket other = otherServer("201 Created", "{\"success\":true}");
        try {
            signInAt(other);
            await("GigaPod sign-in", () -> (boolean) Prefs.PREF_GIGAPOD_LOGGED_IN.get());
        } finally {
            other.close();
        }
    }

    /**
     * Appended on the server's thread; otherAsked is written after the append and read before
     * this, so the test sees the finished text.
     */
    private final StringBuilder otherCookies = new StringBuilder();
    private volatile boolean otherAsked;

    /** Another GigaPod server, on another loopback address: notes the Cookie header of one request and answers it. */
    private ServerSocket otherServer(String status, String body) throws Exception {
        final ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName(StubServers.HOST.equals("127.0.0.254") ? "127.0.0.253" : "127.0.0.254"));
        // body.length() is its byte count only because the bodies used are ASCII; the server
        // closes the connection after its one reply.
        final String reply = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
        new Thread(() -> {
            // Accepts a single connection; a second request would find nothing listening.
            try (Socket socket = other.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                int length = 0;
                // Reads headers up to the blank line; substring(15) skips "content-length:", which
                // is 15 characters long.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("cookie:")) otherCookies.append(line);
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                in.skip(length);
                // Set after the headers are read and before the reply is written, so the waiting
                // test can read otherCookies as soon as this flag turns true.
                otherAsked = true;
                socket.getOutputStream().write(reply.getBytes());
            } catch (Exception ignored) {
                // the test fails on its wait
            }
        }).start();
        return other;
    }

    /** Types the other server, id and password into the GigaPod login dialog and taps OK. */
    private static void signInAt(ServerSocket server) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_et_domain)).setText(server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        ((EditText) dialog.findViewById(R.id.login_et_user_id)).setText("display");
        ((EditText) dialog.findViewById(R.id.login_et_password)).setText("display1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A grid cell that showed a folder keeps no folder icon for a plain document. */
    @Test
    public void recycledCellShowsNoIconOfTheFolderBefore() {
        GigapodFileGridAdapter adapter = new GigapodFileGridAdapter(Robolectric.buildActivity(ComponentActivity.class).setup().get());
        // init fills the grid with its starting entries before the first bind.
        adapter.init();
        RecyclerView.Adapter raw = adapter;
        RecyclerView.ViewHolder cell = raw.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // The same holder is bound twice, first to the starting entry and then to the document, as
        // RecyclerView does when it reuses a cell.
        raw.bindViewHolder(cell, 0);
        // A GigapodFile with a null first argument and a .pdf name must get no image at all.
        adapter.setDataList(Collections.singletonList(new GigapodFile(null, "minutes.pdf")));
        raw.bindViewHolder(cell, 0);
        assertNull(((ImageView) cell.itemView.findViewById(R.id.layout_gigapod_item_image)).getDrawable());
    }

    /** A page bound again to a cached picture keeps it when the earlier item's download lands. */
    @Test
    public void reboundPageKeepsItsPictureWhenAnEarlierDownloadLands() throws Exception {
        openFileList();
        signInToGigaPod("display1234");
        // harbour.png is cached whole, so only sunrise.png, listed first, needs a download.
        write(Caches.FILE.prepareCacheFile("harbour.png"), served("harbour.png"));
        GigaPodPagerAdapter adapter = new GigaPodPagerAdapter(list, list);
        adapter.setDataList(Arrays.asList(item("1001", "sunrise.png", 827), item("1002", "harbour.png", 828)));
        RecyclerView.Adapter raw = adapter;
        RecyclerView.ViewHolder page = raw.createViewHolder(grid, GigaPodPagerAdapter.VIEW_TYPE_IMAGE);
        raw.bindViewHolder(page, 0);
        // Rebinding the one page holder from position 0 to position 1 leaves the earlier sunrise
        // download still running for that same view.
        raw.bindViewHolder(page, 1);
        final ImageView image = page.itemView.findViewById(R.id.layout_paging_item_iv_image);
        await("harbour shown", () -> image.getDrawable() instanceof BitmapDrawable);
        // Index 0 is the only job, since harbour.png is already cached.
        await("sunrise downloaded", () -> downloadWork().get(0).getState().isFinished());
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500); // the download's end reaches the page, and a picture loads
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap harbour = BitmapFactory.decodeFile("stubs/data/gigapod/files/harbour.png");
        // The centre pixel of what is shown must match harbour.png at (200, 150), so a late
        // sunrise picture painted over it would fail.
        assertEquals(harbour.getPixel(200, 150), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /** A file that can't be played ends its page, as a finished one does. */
    @Test
    public void unplayableFileEndsItsPage() throws Exception {
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // 512 zero bytes named .wav, matching the listed size below, so the file counts as
        // complete and the player gets a file it cannot play.
        write(Caches.FILE.prepareCacheFile("broken.wav"), new byte[512]);
        GigaPodPagerAdapter adapter = new GigaPodPagerAdapter(screen, screen);
        adapter.setDataList(Collections.singletonList(item("1009", "broken.wav", 512)));
        // ends counts how often the adapter reports a page as ended; exactly one end is expected.
        final int[] ends = DisplayTest.ends(adapter);
        RecyclerView.Adapter raw = adapter;
        raw.bindViewHolder(raw.createViewHolder(new FrameLayout(screen), GigaPodPagerAdapter.VIEW_TYPE_AUDIO), 0);
        await("page ended", () -> {
            // Advancing the looper's clock lets the player try the file and report its error.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the player's clock
            return ends[0] == 1;
        });
    }

    /**
     * Sizes are kept as strings, the form the cache check compares against the file's length.
     */
    private static GigaPodDB item(String id, String name, long size) {
        GigaPodDB item = new GigaPodDB();
        item.setItemId(id);
        item.setFileName(name);
        item.setFileSize(String.valueOf(size));
        return item;
    }
}
