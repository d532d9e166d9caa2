/*
 * Checks that file messages reach the display: a picture that bob sends through MemberClient must
 * land byte for byte in the Caches.FILE cache and show on the main pager, and a half-written cache
 * file must be completed. A file the server lacks, or an unreachable file server, must leave the
 * row at STATUS_FAILED, and the view type must follow the file name. Rows are put straight into
 * the database and read back through the adapter of R.id.main_pager. The last test checks that a
 * finished image job does not block a later download of the same file.
 */
package com.valmelia.messagepod_display_android;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.io.tcp.file.FileDService;
import com.valmelia.messagepod_display_android.io.tcp.file.handler.packet.FilePacket;
import com.valmelia.messagepod_display_android.model.data.chat.ChatData;
import com.valmelia.messagepod_display_android.model.data.chat.FileMsg;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.MemberClient;

import static com.valmelia.messagepod_display_android.DisplayTest.adapter;
import static com.valmelia.messagepod_display_android.DisplayTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileMessageTest extends AppTestBase {

    /**
     * Holds the source pictures and the test's own download targets, and is emptied after each
     * test; the display's downloads go under Caches.FILE instead.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void imageFromMemberArrivesWholeAndIsShown() throws Exception {
        final MainActivity main = signInToMain().get();
        File image = image("sunset.png");
        MemberClient.sendFile("bob", "bob1234", "display", image);

        await("the picture on its page", () -> {
            ImageView picture = main.findViewById(R.id.layout_paging_item_iv_image);
            return picture != null && picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null;
        });
        // prepareCacheFile with the same name gives the path the download wrote to, so comparing
        // the bytes checks that the whole file arrived unchanged.
        File cached = Caches.FILE.prepareCacheFile("sunset.png");
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        // Row 0 is the only message, so a status other than STATUS_NORMAL here means the download
        // was marked as failing even though the picture showed.
        assertEquals(ChatMsgDB.STATUS_NORMAL, pager(main).getItem(0).getStatus());
    }

    @Test
    public void fileTypeIsChosenFromTheName() {
        // "PHOTO.JPG" needs an upper-case extension to count, "clips/intro.mp4" takes its
        // extension after a folder, and "v1.2/readme" has a dot only in its folder part, so it
        // must come out unknown.
        MessagePodPagerAdapter adapter = adapter(
                file(1, "PHOTO.JPG"), file(2, "clips/intro.mp4"), file(3, "song.m4a"), file(4, "v1.2/readme"));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_IMAGE, adapter.getItemViewType(0));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_VIDEO, adapter.getItemViewType(1));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_AUDIO, adapter.getItemViewType(2));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_UNKNOWN, adapter.getItemViewType(3));
    }

    @Test
    public void partialCacheFileResumesFromItsLength() throws Exception {
        // The result is not used; signing in is what starts the services that take the incoming
        // file.
        signInToMain();
        File image = image("resume.png");
        final byte[] bytes = Files.readAllBytes(image.toPath());
        final File cached = Caches.FILE.prepareCacheFile("resume.png");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Only the first half is written, rounded down for an odd length, so the download must
            // start at the file's current length.
            out.write(bytes, 0, bytes.length / 2);
        }
        MemberClient.sendFile("bob", "bob1234", "display", image);

        // The byte comparison after the wait fails if the download restarted from zero and
        // appended, or overwrote the first half with other data.
        await("the rest of the file", () -> cached.length() >= bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void downloadErrorMarksTheRowFailed() throws Exception {
        final MainActivity main = signInToMain().get();
        // A file message naming a file the file server does not have.
        insertAndAwaitFailed(main, file(7, "gone.png"));
    }

    @Test
    public void unreachableFileServerMarksTheRowFailed() throws Exception {
        final MainActivity main = signInToMain().get();
        // Nothing listens on this loopback address.
        Prefs.PREF_FILE_SERVER.set("127.0.0.254:44000");
        insertAndAwaitFailed(main, file(8, "far.png"));
    }

    /**
     * Room refuses database access on the main thread by default, so the insert runs on its own
     * thread, and join makes the row exist before the wait begins.
     */
    private static void insertAndAwaitFailed(MainActivity main, ChatMsgDB row) throws Exception {
        row.setCreatedAt(System.currentTimeMillis());
        Thread insert = new Thread(() -> DatabaseHelper.getDatabase().chatMsgDao().insert(row));
        insert.start();
        insert.join();

        // Exactly one row must appear, so the failure must not add a second message.
        await("the row marked failed", () -> pager(main).getItemCount() == 1
                && pager(main).getItem(0).getStatus() == ChatMsgDB.STATUS_FAILED);
    }

    private static MessagePodPagerAdapter pager(MainActivity main) {
        return (MessagePodPagerAdapter) ((RecyclerView) main.findViewById(R.id.main_pager)).getAdapter();
    }

    private static ChatMsgDB file(long chatId, String name) {
        // Every such row names file id 9999 with a length of 10; only the name changes between
        // tests.
        return row(chatId, ChatData.TYPE_FILE, 0, "{\"id\":9999,\"name\":\"" + name + "\",\"length\":10}");
    }

    /** A 400 x 300 picture: a blue disc on orange. */
    private File image(String name) throws Exception {
        // 400 x 300 pixels, with the disc 200 across, so the PNG has real content for both the
        // byte comparison and the decoded drawable.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.BLUE);
        g.fillOval(100, 50, 200, 200);
        g.dispose();
        File file = new File(folder.getRoot(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A finished image job leaves its file free for a later download, which sends only its body. */
    @Test
    public void finishedImageJobDoesNotBlockALaterDownload() throws Exception {
        final MainActivity main = signInToMain().get();
        File image = image("noon.png");
        final byte[] bytes = Files.readAllBytes(image.toPath());
        MemberClient.sendFile("bob", "bob1234", "display", image);
        // Waits for the display's own download to end fully before starting the two jobs below, so
        // they never share the file with it.
        await("the display's download", () -> pager(main).getItemCount() == 1
                && Caches.FILE.prepareCacheFile("noon.png").length() == bytes.length
                && !FileDService.getInstance().isWorking(FileMsg.from(pager(main).getItem(0).getMsg()).getId()));
        final FileMsg msg = FileMsg.from(pager(main).getItem(0).getMsg());
        final File first = new File(folder.getRoot(), "first.png");
        final File again = new File(folder.getRoot(), "again.png");

        // The first job goes through downloadImage, and the test waits until isWorking turns
        // false, because the later download would be blocked while that job still held the file.
        FileDService.getInstance().downloadImage(bundle(pager(main).getItem(0), msg, first));
        await("the image job done", () -> first.length() == bytes.length
                && !FileDService.getInstance().isWorking(msg.getId()));
        FileDService.getInstance().download(bundle(pager(main).getItem(0), msg, again));
        await("the later download", () -> again.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(again.toPath()));
        // A _NET_FILE_DOWNLOADING packet with one int must be 20 readable bytes, 16 before the 4
        // bytes of the int.
        assertEquals(16 + 4, new FilePacket.Builder(FilePacket._NET_FILE_DOWNLOADING).putInt(7).build().getBuf().readableBytes());
    }

    private static FileBundle bundle(ChatMsgDB row, FileMsg msg, File to) {
        // Takes the server from PREF_FILE_SERVER as it stands after sign-in; the type 20 is passed
        // as it is.
        return new FileBundle.Builder().addServerUrl((String) Prefs.PREF_FILE_SERVER.get()).addRoomId(row.getRoom())
                .addChatId(row.getChatId()).addFileMsg(msg).addSourcePath(to.getPath()).addType(20).build();
    }
}
