/*
 * Covers the main display screen: paged messages in the chosen text size and colours, and the
 * new-message strip. It also covers the pager adapter's view types and filter, PagingUtil looping,
 * ChatUtil parsing, highlighting and compression, read counts, the TimeBoard clock, and the
 * strip's timer. Tests that need the server sign in through signInToMain. The others build a bare
 * ComponentActivity and feed MessagePodPagerAdapter ChatMsgDB rows made by row through adapter.
 * ticks and ends install listeners that count callbacks into int arrays, which the tests read
 * after settle idles the main looper.
 */
package com.valmelia.messagepod_display_android;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.io.tcp.ChatResponses;
import com.valmelia.messagepod_display_android.model.data.chat.MemberInfo;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.custom.NewTalkView;
import com.valmelia.messagepod_display_android.ui.custom.TimeBoard;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.MainViewModel;
import com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter;
import com.valmelia.messagepod_display_android.ui.main.adapter.PagerAdapterAbstract;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.PagingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubserver.MemberClient;

import static com.valmelia.messagepod_display_android.model.data.chat.ChatData.TYPE_MESSAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends AppTestBase {

    @Test
    public void textFromMemberIsPagedInChosenSizeAndColours() throws Exception {
        // Set before sign-in so the screen built afterwards renders with them.
        Prefs.PREF_TEXT_SIZE.set(60);
        Prefs.PREF_TEXT_COLOR.set(0xFFFFFF00);
        Prefs.PREF_BG_COLOR.set(0xFF000080);
        final MainActivity main = signInToMain().get();
        TextView empty = main.findViewById(R.id.main_tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Prefs.PREF_EMPTY_MESSAGE.get(), empty.getText().toString());
        final MainViewModel vm = new ViewModelProvider(main, new ViewModelProvider.NewInstanceFactory()).get(MainViewModel.class);
        // Waits for the group map, from which the strip takes the sender's name.
        await("member names", () -> vm.getGroupMapRefreshLiveData().getValue() != null);

        MemberClient.sendText("alice", "alice1234", "display", "Lunch at noon");
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        // The message reaches the pager asynchronously, so this polls until page 0 has a laid-out
        // holder.
        await("the page", () -> pager.findViewHolderForAdapterPosition(0) != null);
        MessagePodPagerAdapter adapter = (MessagePodPagerAdapter) pager.getAdapter();
        // The shown page is the adapter's current position, which need not be 0.
        View page = pager.findViewHolderForAdapterPosition(adapter.getCurPosition()).itemView;
        TextView text = page.findViewById(R.id.layout_paging_item_tv_message);
        assertEquals("Lunch at noon", text.getText().toString());
        // The size stored as 60 comes back as 60 from getTextSize.
        assertEquals(60f, text.getTextSize(), 0f);
        assertEquals(0xFFFFFF00, text.getCurrentTextColor());
        assertEquals(0xFF000080, ((ColorDrawable) page.getBackground()).getColor());
        assertEquals(View.GONE, empty.getVisibility());

        final RecyclerView strip = main.findViewById(R.id.rcv_new_talk);
        await("the strip", () -> strip.findViewHolderForAdapterPosition(0) != null);
        View row = strip.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alice Park", ((TextView) row.findViewById(R.id.tv_member_name)).getText().toString());
        assertEquals("Lunch at noon", ((TextView) row.findViewById(R.id.tv_talk_message)).getText().toString());
    }

    @Test
    public void viewTypeFollowsTheText() {
        MessagePodPagerAdapter adapter = adapter(
                row(1, TYPE_MESSAGE, 0, "menu: https://example.com/menu"),
                row(2, TYPE_MESSAGE, 0, "https://example.com/menu"),
                row(3, TYPE_MESSAGE, 0, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        // Text in front of a URL keeps the row a plain message; a bare URL becomes a web page, and
        // a YouTube watch URL a YouTube page.
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_MESSAGE, adapter.getItemViewType(0));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_WEBPAGE, adapter.getItemViewType(1));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_YOUTUBE, adapter.getItemViewType(2));
    }

    @Test
    public void filterKeepsTheLastNWithinTheTimeWindow() {
        MessagePodPagerAdapter adapter = adapter(row(1, TYPE_MESSAGE, 1000, "a"), row(2, TYPE_MESSAGE, 2000, "b"),
                row(3, TYPE_MESSAGE, 3000, "c"), row(4, TYPE_MESSAGE, 4000, "d"), row(5, TYPE_MESSAGE, 5000, "e"));
        // the last 3 are 3, 4 and 5; of those, 5 is after the window
        adapter.filter(2000, 4000, 3);
        // Row 2, at 2000, lies inside the window but not among the last three, so the count limit
        // is applied as well as the window.
        assertEquals("[3, 4]", chatIds(adapter));
    }

    @Test
    public void pagingWrapsToTheFirstPageOnlyWhenLooping() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        RecyclerView pager = new RecyclerView(activity);
        pager.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        activity.setContentView(pager);
        pager.setAdapter(adapter(row(1, TYPE_MESSAGE, 0, "a"), row(2, TYPE_MESSAGE, 0, "b"), row(3, TYPE_MESSAGE, 0, "c")));
        // A bare activity hosting a horizontal list of three pages is enough to test PagingUtil
        // without the main screen.
        PagingUtil paging = new PagingUtil(pager);

        paging.setLooping(true);
        paging.moveTo(2);
        settle();
        paging.next();
        settle();
        // With looping on, next from the last page, 2, wraps to 0.
        assertEquals(0, paging.getVisiblePosition());

        paging.setLooping(false);
        paging.moveTo(2);
        settle();
        paging.next();
        settle();
        // With looping off, next from the last page leaves it at 2.
        assertEquals(2, paging.getVisiblePosition());
    }

    private static void settle() {
        // Half a second of main-looper time lets scrolling and posted work finish before the
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static MessagePodPagerAdapter adapter(ChatMsgDB... rows) {
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        MessagePodPagerAdapter adapter = new MessagePodPagerAdapter(screen, screen);
        adapter.setDataList(Arrays.asList(rows));
        return adapter;
    }

    static ChatMsgDB row(long chatId, int type, long createdAt, String msg) {
        // Only the fields these tests read are set.
        ChatMsgDB row = new ChatMsgDB();
        row.setChatId(chatId);
        row.setType(type);
        row.setCreatedAt(createdAt);
        row.setMsg(msg);
        return row;
    }

    private static String chatIds(MessagePodPagerAdapter adapter) {
        long[] ids = new long[adapter.getItemCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adapter.getItem(i).getChatId();
        }
        return Arrays.toString(ids);
    }

    @Test
    public void anEmptyMemberListNamesNobody() {
        assertEquals("", ChatUtil.parseMembersToOnlyNames(""));
        // A pipe-delimited member entry comes back as the name alone.
        assertEquals("Alice Park", ChatUtil.parseMembersToOnlyNames("|2|Alice Park|"));
    }

    @Test
    public void aMemberWhoReadAChatTwiceOverCountsOnce() {
        // Chat 8 lies both inside the readHistory range 0 to 10 and between startChatId 5 and
        // LastGetChatKey 20; since there is one member, the count must be 1, not 2.
        JsonObject room = new JsonParser().parse("{\"room\":1,\"type\":0,\"members\":[{\"memberKey\":2,"
                + "\"memberName\":\"Alice Park\",\"isInMember\":1,\"LastGetChatKey\":20,\"startChatId\":5,"
                + "\"readHistory\":[{\"s\":0,\"e\":10}]}]}").getAsJsonObject();
        HashMap<Long, MemberInfo> members = new HashMap<>();
        for (MemberInfo member : ChatResponses.roomInfo(room).members) {
            // getReadCount takes the members keyed by memberKey.
            members.put(member.getMemberKey(), member);
        }
        assertEquals(1, MemberInfo.getReadCount(8, members));
    }

    @Test
    public void anEmptySearchWordAndATruncatedTalkReturnInsteadOfHanging() throws Exception {
        Spannable text = inTenSeconds(() -> ChatUtil.highlightSearchWord("Lunch at noon", ""));
        // An empty search word adds no spans at all.
        assertEquals(0, text.getSpans(0, text.length(), Object.class).length);

        byte[] whole = ChatUtil.compressByteString("{\"msg\":\"Lunch at noon\"}".getBytes());
        assertEquals("{\"msg\":\"Lunch at noon\"}", new String(ChatUtil.decompressByteString(whole)));
        // Half of the compressed bytes form a truncated stream; decompressing it must give null,
        // not run on.
        final byte[] cut = Arrays.copyOf(whole, whole.length / 2);
        assertNull(inTenSeconds(() -> ChatUtil.decompressByteString(cut)));
    }

    /** Runs the call on a daemon thread, so a call that never returns fails the test instead of hanging it. */
    private static <T> T inTenSeconds(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // get throws TimeoutException after ten seconds, and the daemon flag keeps a stuck thread
        // from holding the JVM open.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** The board starts its clock; its screen's resume must not start a second one. */
    @Test
    public void clockTicksOnceWhenItsScreenResumes() throws Exception {
        // Waits out the last five seconds of a minute, so the minute tick cannot fall inside the
        // test and add a second count.
        while (System.currentTimeMillis() % 60000 > 55000) {
            Thread.sleep(100); // away from a minute's turn
        }
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        TimeBoard board = new TimeBoard(screen);
        // The listener is set before the observer is added, so even the first tick is counted.
        final int[] ticks = ticks(board);
        // A new observer on an already-resumed lifecycle is driven through the events up to
        // RESUMED, which is where a second clock start would occur.
        screen.getLifecycle().addObserver(board);
        await("a tick", () -> ticks[0] + ticks[1] > 0);
        // After the first tick, half a second more plus idling must still show exactly one.
        Thread.sleep(500);
        settle();
        assertEquals(1, ticks[0] + ticks[1]);
    }

    /** Half past midnight is an ordinary minute. */
    @Test
    public void clockTellsMidnightOnlyAtMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long day = TimeUnit.DAYS.toMillis(1);
        // The offset is 30 minutes minus the time since UTC midnight today, so local time now
        // reads about 00:30; for example, at 10:00 UTC the offset is minus 9.5 hours. A day's
        // milliseconds fit in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.MINUTES.toMillis(30) - System.currentTimeMillis() % day), "00:30"));
        try {
            final int[] ticks = ticks(new TimeBoard(Robolectric.buildActivity(ComponentActivity.class).setup().get()));
            await("a tick", () -> ticks[0] + ticks[1] > 0);
            assertEquals(0, ticks[0]);
            assertEquals(1, ticks[1]);
        } finally {
            // Restores the default zone, which is global to the JVM, for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    /** Counts alarmMidnight in [0] and alarmEveryMinute in [1]. */
    private static int[] ticks(TimeBoard board) {
        final int[] ticks = new int[2];
        board.setListener(new TimeBoard.TimeBoardListener() {
            @Override
            public void alarmMidnight() {
                ticks[0]++;
            }

            @Override
            public void alarmEveryMinute() {
                ticks[1]++;
            }
        });
        return ticks;
    }

    /** A rotation keeps the ViewModel; the new screen still gets the stored messages. */
    @Test
    public void messagesStillReachTheScreenAfterItIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = signInToMain();
        controller.recreate();
        // The pager is taken from the new activity instance that recreate created.
        final RecyclerView pager = controller.get().findViewById(R.id.main_pager);
        // Inserted on its own thread because Room refuses main-thread queries; join makes sure the
        // row exists before the wait starts.
        Thread insert = new Thread(() -> DatabaseHelper.getDatabase().chatMsgDao()
                .insert(row(1, TYPE_MESSAGE, System.currentTimeMillis(), "After the rotation")));
        insert.start();
        insert.join();
        await("the page", () -> pager.getAdapter().getItemCount() == 1);
    }

    /** A YouTube page bound twice for autoplay tells its end once. */
    @Test
    public void youtubeEndIsToldOnceAfterASecondBind() throws Exception {
        MessagePodPagerAdapter adapter = adapter(row(1, TYPE_MESSAGE, 0, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        int[] ends = ends(adapter);
        RecyclerView.Adapter raw = adapter;
        // A plain FrameLayout serves as parent, so the holder is created outside any list.
        RecyclerView.ViewHolder page = raw.createViewHolder(new FrameLayout(adapter.getContext()), MessagePodPagerAdapter.VIEW_TYPE_YOUTUBE);
        raw.bindViewHolder(page, 0);
        raw.bindViewHolder(page, 0);
        // the player view sets itself up once the network is there
        adapter.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // The player's WebView registers a JavaScript interface named YouTubePlayerBridge;
        // fetching it through the shadow lets the test report the ENDED state as the player would.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(webView(page.itemView)).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendStateChange("ENDED");
        settle();
        // Two binds, yet the end is reported once.
        assertEquals(1, ends[0]);
    }

    /** Counts the adapter's onMediaEnd calls. */
    static int[] ends(PagerAdapterAbstract<?> adapter) {
        final int[] ends = new int[1];
        adapter.setListener(new PagerAdapterAbstract.OnPagerAdapterListener() {
            @Override
            public void onMediaStart() {
            }

            @Override
            public void onMediaEnd() {
                ends[0]++;
            }
        });
        return ends;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Depth-first search that returns the first WebView found under the view, or null if there
        // is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The new-message strip's timer ends with its screen. */
    @Test
    public void stripTimerEndsWithItsScreen() throws Exception {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).setup();
        NewTalkView strip = new NewTalkView(controller.get());
        controller.get().setContentView(strip);
        Timer timer = (Timer) field(strip, "mTimer");
        // The strip's Timer must be cancelled as a result of the screen being destroyed.
        controller.pause().stop().destroy();
        // a cancelled timer takes no task
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }
}
