package com.valmelia.messagepod_display_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import stubserver.MemberClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayExploreTest extends AppTestBase {

    static void dump(View v, String indent) {
        String extra = v instanceof TextView ? " text='" + ((TextView) v).getText() + "' size=" + ((TextView) v).getTextSize()
                + " color=" + Integer.toHexString(((TextView) v).getCurrentTextColor()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-")
                + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + extra);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    static void png(android.app.Activity a, String name) throws Exception {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/display-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static java.io.File image() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.ORANGE); g.fillRect(0, 0, 400, 300);
        g.setColor(java.awt.Color.BLUE); g.fillOval(100, 50, 200, 200);
        g.dispose();
        java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "sunset.png");
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    static java.io.File wav() throws Exception {
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (Math.sin(i / 4.0) * 100);
        javax.sound.sampled.AudioFormat fmt = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "beep.wav");
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm), fmt, pcm.length),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, f);
        return f;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land")
    public void exploreFiles() throws Exception {
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " start");
        ActivityController<MainActivity> c = signInToMain();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " main");
        final MainActivity main = c.get();
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        MemberClient bob = MemberClient.connect("bob", "bob1234");
        java.io.File img = image();
        System.out.println("sent " + bob.sendFile("display", img));
        await("1 page", () -> pager.getAdapter().getItemCount() == 1);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " after 1 page, () -> pag");
        final java.io.File cached = com.valmelia.messagepod_display_android.storage.Caches.FILE.prepareCacheFile("sunset.png");
        await("download", () -> cached.length() == img.length());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " after download, () -> c");
        long t0 = System.currentTimeMillis();
        await("status 0 and shown", () -> {
            ChatMsgDB m = ((com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter) pager.getAdapter()).getItem(0);
            View iv = main.findViewById(R.id.layout_paging_item_iv_image);
            return m.getStatus() == 0 && iv != null && iv.getVisibility() == View.VISIBLE && ((android.widget.ImageView) iv).getDrawable() != null;
        });
        System.out.println("shown after ms " + (System.currentTimeMillis() - t0));
        System.out.println("same bytes " + java.util.Arrays.equals(java.nio.file.Files.readAllBytes(img.toPath()), java.nio.file.Files.readAllBytes(cached.toPath())));
        for (int i = 0; i < 10; i++) { await("x", () -> true); }
        dump(main.getWindow().getDecorView(), "");
        png(main, "image");
        java.io.File w = wav();
        bob.sendFile("display", w);
        java.io.File v = new java.io.File("/tmp/display-clip.mp4");
        if (v.exists()) bob.sendFile("display", v);
        final int n = v.exists() ? 3 : 2;
        await("pages", () -> pager.getAdapter().getItemCount() == n);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " after pages, () -> page");
        for (int p = 1; p < n; p++) {
            final int pos = p;
            pager.scrollToPosition(pos);
            int old = ((com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter) pager.getAdapter()).setCurPosition(pos);
            pager.getAdapter().notifyItemChanged(old); pager.getAdapter().notifyItemChanged(pos);
            final java.io.File src = p == 1 ? w : v;
            final java.io.File cw = com.valmelia.messagepod_display_android.storage.Caches.FILE.prepareCacheFile(src.getName());
            await("download " + src, () -> cw.length() == src.length());
            System.out.println("T " + System.currentTimeMillis() % 1000000 + " after download  + src, ");
            System.out.println("same bytes " + java.util.Arrays.equals(java.nio.file.Files.readAllBytes(src.toPath()), java.nio.file.Files.readAllBytes(cw.toPath())));
            await("status 0", () -> ((com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter) pager.getAdapter()).getItem(pos).getStatus() == 0);
            System.out.println("T " + System.currentTimeMillis() % 1000000 + " after status 0, () -> (");
            for (int i = 0; i < 10; i++) { await("x", () -> true); }
            dump(main.getWindow().getDecorView(), "");
            RecyclerView.ViewHolder h = pager.findViewHolderForAdapterPosition(pos);
            System.out.println("holder " + pos + " " + h);
            if (h != null) {
                com.google.android.exoplayer2.ui.PlayerView pv = h.itemView.findViewById(p == 1 ? R.id.layout_paging_item_audio : R.id.layout_paging_item_video);
                System.out.println("player " + (pv == null ? null : pv.getPlayer()) + " state " + (pv == null || pv.getPlayer() == null ? -1 : pv.getPlayer().getPlaybackState()));
            }
            png(main, "media" + pos);
        }
        System.out.println("working " + com.valmelia.messagepod_display_android.io.tcp.file.FileDService.getInstance().isWorking(1));
        pager.getAdapter().notifyDataSetChanged();
        await("x", () -> true);
        System.out.println("working after rebind " + com.valmelia.messagepod_display_android.io.tcp.file.FileDService.getInstance().isWorking(1));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land")
    public void explorePaging() throws Exception {
        com.valmelia.messagepod_display_android.storage.Prefs.PREF_TIME_INTERVAL.set(300L);
        com.valmelia.messagepod_display_android.storage.Prefs.PREF_TEXT_SIZE.set(60);
        com.valmelia.messagepod_display_android.storage.Prefs.PREF_TEXT_COLOR.set(0xFFFFFF00);
        com.valmelia.messagepod_display_android.storage.Prefs.PREF_BG_COLOR.set(0xFF000080);
        ActivityController<MainActivity> c = signInToMain();
        final MainActivity main = c.get();
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        final com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter ad = (com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter) pager.getAdapter();
        MemberClient alice = MemberClient.connect("alice", "alice1234");
        alice.send("display", "one");
        alice.send("display", "two");
        alice.send("display", "three");
        await("3 pages", () -> pager.getAdapter().getItemCount() == 3);
        StringBuilder seq = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            LinearLayoutManagerHolder.pos(pager, ad, seq);
        }
        System.out.println("looping seq " + seq);
        png(main, "paging");
        dump(main.getWindow().getDecorView(), "");
        com.valmelia.messagepod_display_android.storage.Prefs.PREF_PAGING_LOOPING.set(false);
        java.lang.reflect.Method m = MainActivity.class.getDeclaredMethod("applySettings"); m.setAccessible(true); m.invoke(main);
        seq = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            LinearLayoutManagerHolder.pos(pager, ad, seq);
        }
        System.out.println("no-looping seq " + seq);
        c.pause();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4000));
        Thread.sleep(500);
        System.out.println("connected after pause " + com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService.getInstance().isConnected());
        c.resume();
        await("reconnect", () -> com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService.getInstance().isConnected());
        alice.send("display", "four");
        await("4 pages", () -> pager.getAdapter().getItemCount() == 4);
        System.out.println("got four after resume");
    }

    static class LinearLayoutManagerHolder {
        static void pos(RecyclerView pager, com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter ad, StringBuilder seq) {
            int v = ((androidx.recyclerview.widget.LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            seq.append(v).append('/').append(ad.getCurPosition()).append(' ');
        }
    }

    public static class Counter {
        public final java.util.List<String> seen = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.POSTING)
        public void on(com.valmelia.messagepod_display_android.event.FileResponseEvent e) {
            seen.add(e.bundle.getFileMsg().getId() + ":" + e.status + ":" + e.progress);
        }
    }

    @Test
    public void exploreError() throws Exception {
        ActivityController<MainActivity> c = signInToMain();
        final MainActivity main = c.get();
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        final com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter ad = (com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter) pager.getAdapter();
        Counter counter = new Counter();
        org.greenrobot.eventbus.EventBus.getDefault().register(counter);
        final ChatMsgDB row = new ChatMsgDB();
        row.setChatId(77); row.setRoom(1); row.setSender(101); row.setType(20);
        row.setCreatedAt(System.currentTimeMillis());
        row.setMsg("{\"host\":\"127.0.0.1:44000\",\"id\":9999,\"name\":\"gone.png\",\"length\":10}");
        Thread t = new Thread(() -> DatabaseHelper.getDatabase().chatMsgDao().insert(row)); t.start(); t.join();
        await("failed", () -> ad.getItemCount() == 1 && ad.getItem(0).getStatus() == -1);
        for (int i = 0; i < 40; i++) { Thread.sleep(50); await("x", () -> true); }
        System.out.println("events " + counter.seen);
        // partial resume
        java.io.File img = image();
        byte[] all = java.nio.file.Files.readAllBytes(img.toPath());
        java.io.File cached = com.valmelia.messagepod_display_android.storage.Caches.FILE.prepareCacheFile("sunset.png");
        try (FileOutputStream o = new FileOutputStream(cached)) { o.write(all, 0, 1000); }
        MemberClient.sendFile("bob", "bob1234", "display", img);
        await("2", () -> ad.getItemCount() == 2);
        pager.scrollToPosition(1);
        await("complete", () -> cached.length() >= all.length);
        for (int i = 0; i < 10; i++) { Thread.sleep(50); await("x", () -> true); }
        System.out.println("resume same " + java.util.Arrays.equals(all, java.nio.file.Files.readAllBytes(cached.toPath())) + " len " + cached.length());
        System.out.println("events " + counter.seen);
    }

    @Test
    public void exploreHeartbeat() throws Exception {
        ActivityController<MainActivity> c = signInToMain();
        final MainActivity main = c.get();
        byte[] pcm = new byte[300000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (Math.sin(i / 4.0) * 100);
        javax.sound.sampled.AudioFormat fmt = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        final java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "long.wav");
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm), fmt, pcm.length),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, f);
        MemberClient.sendFile("bob", "bob1234", "display", f);
        final java.io.File cw = com.valmelia.messagepod_display_android.storage.Caches.FILE.prepareCacheFile("long.wav");
        long t0 = System.currentTimeMillis();
        await("download", () -> cw.length() == f.length());
        System.out.println("downloaded in ms " + (System.currentTimeMillis() - t0) + " same " + java.util.Arrays.equals(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.file.Files.readAllBytes(cw.toPath())));
    }

    @Test
    public void explore() throws Exception {
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " start");
        ActivityController<MainActivity> c = signInToMain();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " main");
        final MainActivity main = c.get();
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        await("a bit", () -> true);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " after a bit, () -> true");
        dump(main.getWindow().getDecorView(), "");
        png(main, "empty");
        MemberClient alice = MemberClient.connect("alice", "alice1234");
        alice.send("display", "hello one");
        alice.send("display", "second text");
        alice.send("display", "https://example.com/page");
        alice.send("display", "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        await("4 pages", () -> pager.getAdapter().getItemCount() == 4);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " after 4 pages, () -> pa");
        for (int i = 0; i < 20; i++) { await("x", () -> true); }
        dump(main.getWindow().getDecorView(), "");
        png(main, "texts");
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) System.out.println("item " + i + " type " + pager.getAdapter().getItemViewType(i));
    }
}
