package com.valmelia.messagepod_display_android;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.io.tcp.ChatResponses;
import com.valmelia.messagepod_display_android.model.data.chat.MemberInfo;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.MainViewModel;
import com.valmelia.messagepod_display_android.ui.main.adapter.MessagePodPagerAdapter;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.PagingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubserver.MemberClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends AppTestBase {

    @Test
    public void textFromMemberIsPagedInChosenSizeAndColours() throws Exception {
        Prefs.PREF_TEXT_SIZE.set(60);
        Prefs.PREF_TEXT_COLOR.set(0xFFFFFF00);
        Prefs.PREF_BG_COLOR.set(0xFF000080);
        final MainActivity main = signInToMain().get();
        TextView empty = main.findViewById(R.id.main_tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Prefs.PREF_EMPTY_MESSAGE.get(), empty.getText().toString());
        final MainViewModel vm = new ViewModelProvider(main, new ViewModelProvider.NewInstanceFactory()).get(MainViewModel.class);
        await("member names", () -> vm.getGroupMapRefreshLiveData().getValue() != null);

        MemberClient.sendText("alice", "alice1234", "display", "Lunch at noon");
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        await("the page", () -> pager.findViewHolderForAdapterPosition(0) != null);
        MessagePodPagerAdapter adapter = (MessagePodPagerAdapter) pager.getAdapter();
        View page = pager.findViewHolderForAdapterPosition(adapter.getCurPosition()).itemView;
        TextView text = page.findViewById(R.id.layout_paging_item_tv_message);
        assertEquals("Lunch at noon", text.getText().toString());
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
                row(1, 1, 0, "menu: https://example.com/menu"),
                row(2, 1, 0, "https://example.com/menu"),
                row(3, 1, 0, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_MESSAGE, adapter.getItemViewType(0));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_WEBPAGE, adapter.getItemViewType(1));
        assertEquals(MessagePodPagerAdapter.VIEW_TYPE_YOUTUBE, adapter.getItemViewType(2));
    }

    @Test
    public void filterKeepsTheLastNWithinTheTimeWindow() {
        MessagePodPagerAdapter adapter = adapter(row(1, 1, 1000, "a"), row(2, 1, 2000, "b"),
                row(3, 1, 3000, "c"), row(4, 1, 4000, "d"), row(5, 1, 5000, "e"));
        // the last 3 are 3, 4 and 5; of those, 5 is after the window
        adapter.filter(2000, 4000, 3);
        assertEquals("[3, 4]", chatIds(adapter));
    }

    @Test
    public void pagingWrapsToTheFirstPageOnlyWhenLooping() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        RecyclerView pager = new RecyclerView(activity);
        pager.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        activity.setContentView(pager);
        pager.setAdapter(adapter(row(1, 1, 0, "a"), row(2, 1, 0, "b"), row(3, 1, 0, "c")));
        PagingUtil paging = new PagingUtil(pager);

        paging.setLooping(true);
        paging.moveTo(2);
        settle();
        paging.next();
        settle();
        assertEquals(0, paging.getVisiblePosition());

        paging.setLooping(false);
        paging.moveTo(2);
        settle();
        paging.next();
        settle();
        assertEquals(2, paging.getVisiblePosition());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static MessagePodPagerAdapter adapter(ChatMsgDB... rows) {
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        MessagePodPagerAdapter adapter = new MessagePodPagerAdapter(screen, screen);
        adapter.setDataList(Arrays.asList(rows));
        return adapter;
    }

    static ChatMsgDB row(long chatId, int type, long createdAt, String msg) {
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
        assertEquals("Alice Park", ChatUtil.parseMembersToOnlyNames("|2|Alice Park|"));
    }

    @Test
    public void aMemberWhoReadAChatTwiceOverCountsOnce() {
        JsonObject room = new JsonParser().parse("{\"room\":1,\"type\":0,\"members\":[{\"memberKey\":2,"
                + "\"memberName\":\"Alice Park\",\"isInMember\":1,\"LastGetChatKey\":20,\"startChatId\":5,"
                + "\"readHistory\":[{\"s\":0,\"e\":10}]}]}").getAsJsonObject();
        HashMap<Long, MemberInfo> members = new HashMap<>();
        for (MemberInfo member : ChatResponses.roomInfo(room).members) {
            members.put(member.getMemberKey(), member);
        }
        assertEquals(1, MemberInfo.getReadCount(8, members));
    }

    @Test
    public void anEmptySearchWordAndATruncatedTalkReturnInsteadOfHanging() throws Exception {
        Spannable text = inTenSeconds(() -> ChatUtil.highlightSearchWord("Lunch at noon", ""));
        assertEquals(0, text.getSpans(0, text.length(), Object.class).length);

        byte[] whole = ChatUtil.compressByteString("{\"msg\":\"Lunch at noon\"}".getBytes());
        assertEquals("{\"msg\":\"Lunch at noon\"}", new String(ChatUtil.decompressByteString(whole)));
        final byte[] cut = Arrays.copyOf(whole, whole.length / 2);
        assertNull(inTenSeconds(() -> ChatUtil.decompressByteString(cut)));
    }

    /** Runs the call on a daemon thread, so a call that never returns fails the test instead of hanging it. */
    private static <T> T inTenSeconds(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(10, TimeUnit.SECONDS);
    }
}
