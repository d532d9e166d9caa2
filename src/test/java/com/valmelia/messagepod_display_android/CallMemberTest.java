/*
 * Drives the call-member dialog end to end under Robolectric, with stubserver MemberClient
 * connections standing for the members being called. The tests enable calling and sign in through
 * mainWithCallEnabled, then open the dialog with openDialog. The call helper taps a member's row
 * and then its call button, and waits both for that client's talks queue and for the latest toast.
 * The helpers share the paused main Looper and idle it, so clicks, fragment transactions and
 * RecyclerView layout run before anything is read.
 */
package com.valmelia.messagepod_display_android;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.custom.CustomRoundedBitmapDisplayer;
import com.valmelia.messagepod_display_android.ui.main.CallMemberDialogFragment;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import stubserver.MemberClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallMemberTest extends AppTestBase {

    @Test
    public void callingAMemberDeliversTheCallMessage() throws Exception {
        // Carol has written to the display before, so the call finds their room.
        MemberClient.sendText("carol", "carol1234", "display", "Hello");
        // The connected client collects in its talks queue what the display sends to carol, which
        // call and the assertion below read.
        MemberClient carol = MemberClient.connect("carol", "carol1234");
        MainActivity main = mainWithCallEnabled();

        CallMemberDialogFragment dialog = openDialog(main);
        RecyclerView list = dialog.rcvCallMember;
        assertEquals(main.getString(R.string.group_member_call_title), dialog.tvTitle.getText().toString());
        // The sections are the letters the list groups its members under, in order;
        // rowOfAMemberWithoutPictureShowsNoEarlierPicture relies on index 2 being C and index 3
        // being E.
        assertArrayEquals(new Object[]{"A", "B", "C", "E", "L"}, ((SectionIndexer) list.getAdapter()).getSections());
        View row = row(list, "Carol Choi");
        assertEquals("Manager", ((TextView) row.findViewById(R.id.layout_call_member_tv_rank)).getText().toString());
        // Pictures load asynchronously, but mainWithCallEnabled already waited for the profile
        // image refresh, so Carol's picture is a rounded drawable by now.
        assertTrue(((ImageView) row.findViewById(R.id.layout_call_member_iv_profile)).getDrawable()
                instanceof CustomRoundedBitmapDisplayer.RoundedDrawable);

        // call returns only after carol.talks is non-empty, so the take below does not block.
        View button = call(dialog, "Carol Choi", carol);
        // The delivered text is the configured call message, read from the msg field of the first
        // talk's chatData object.
        assertEquals(Prefs.PREF_CALL_MESSAGE.get(), carol.talks.take().getAsJsonObject("chatData").get("msg").getAsString());
        assertTrue(button.isEnabled());
        // A finished call dismisses the dialog, while the button itself stays enabled.
        assertFalse(dialog.isAdded());
        carol.close();
    }

    /**
     * No room with bob yet: the room lookup's NO_ROOM error reply reaches the call, which creates
     * the room and sends the call message there.
     */
    @Test
    public void noRoomYetCreatesOneForTheCall() throws Exception {
        MemberClient bob = MemberClient.connect("bob", "bob1234");
        // call returns only once bob holds a talk and the completion toast shows, so reaching
        // close is the check.
        call(openDialog(mainWithCallEnabled()), "Bob Lee", bob);
        bob.close();
    }

    /** Call enabled as Settings would, then signed in; returns once the group map and images are in. */
    private static MainActivity mainWithCallEnabled() throws Exception {
        Prefs.PREF_CALL_ENABLE.set(true);
        MainActivity main = signInToMain().get();
        // Asking the activity's own ViewModelProvider returns the MainViewModel already in its
        // store, so this LiveData is the one the screen fills.
        final MainViewModel vm = new ViewModelProvider(main, new ViewModelProvider.NewInstanceFactory()).get(MainViewModel.class);
        // Both must hold: the group map is non-null and the profile image refresh has reported
        // TRUE, since the dialog's names and pictures come from them.
        await("group map and profile images", () -> vm.getGroupMapRefreshLiveData().getValue() != null
                && Boolean.TRUE.equals(vm.getProfileImgRefreshLiveData().getValue()));
        return main;
    }

    private static CallMemberDialogFragment openDialog(MainActivity main) throws Exception {
        main.findViewById(R.id.main_btn_call).performClick();
        // Idling lets the work the click posted, such as adding the dialog fragment, run before
        // the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        final CallMemberDialogFragment dialog = (CallMemberDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CallMemberDialogFragment.class.getName());
        // The list has no child rows until member data reaches its adapter; row would otherwise
        // report the member as not listed.
        await("member list", () -> dialog.rcvCallMember.getChildCount() > 0);
        return dialog;
    }

    /**
     * Taps the member's row, then its call button; returns the button once the member has the
     * talk and the completion toast is shown.
     */
    private static View call(CallMemberDialogFragment dialog, String name, final MemberClient member) throws Exception {
        // Clears earlier toasts so the latest-toast check cannot match the previous call's toast.
        ShadowToast.reset();
        row(dialog.rcvCallMember, name).performClick();
        // The row is looked up again after the click, because row idles the looper first and the
        // selection may rebind it; only then must the call button be visible.
        final View button = row(dialog.rcvCallMember, name).findViewById(R.id.layout_call_member_btn_call);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Built before the click from the chat_call_someone_complete format, with the member's
        // name, for example "Bob Lee", filled into its placeholder.
        final String toast = String.format(dialog.getString(R.string.chat_call_someone_complete), name);
        button.performClick();
        await("call message at the member", () -> !member.talks.isEmpty());
        await("completion toast", () -> {
            // Each poll advances the main looper by 100 ms; without it a toast posted to the main
            // thread would never show under the paused looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return toast.equals(ShadowToast.getTextOfLatestToast());
        });
        return button;
    }

    /** The laid-out row showing the member's name. */
    private static View row(RecyclerView list, String name) {
        // Lets pending layout and binding run first; only children already laid out are searched,
        // so a member scrolled out of view is not found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.layout_call_member_tv_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Each request runs on a scheduler of its own, whose thread ends once the request is sent. */
    @Test
    public void callLeavesNoRequestThreadsBehind() throws Exception {
        MemberClient bob = MemberClient.connect("bob", "bob1234");
        CallMemberDialogFragment dialog = openDialog(mainWithCallEnabled());
        // Snapshot of the threads alive before the call, so only threads started by it are
        // examined.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        call(dialog, "Bob Lee", bob);
        await("request threads ended", () -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // A new thread whose stack passes through ScheduledThreadPoolExecutor counts as a
                // leftover request thread; the wait ends once no such thread remains.
                if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains("ScheduledThreadPoolExecutor")) {
                    return false;
                }
            }
            return true;
        });
        bob.close();
    }

    /** The user closes the dialog while the call completes: the app goes on. */
    @Test
    public void closingTheDialogWhileTheCallCompletes() throws Exception {
        final MemberClient alice = MemberClient.connect("alice", "alice1234");
        CallMemberDialogFragment dialog = openDialog(mainWithCallEnabled());
        // The row and button are clicked directly rather than through call, so nothing waits for
        // the toast before the dialog is closed.
        row(dialog.rcvCallMember, "Alice Park").performClick();
        row(dialog.rcvCallMember, "Alice Park").findViewById(R.id.layout_call_member_btn_call).performClick();
        await("call message at the member", () -> !alice.talks.isEmpty());
        Thread.sleep(500); // the display has its answer, sent before the member's copy
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is closed between two idles, so main-thread work still pending from the call
        // runs after it is gone; the test needs that to raise nothing and the dialog to end up
        // removed.
        dialog.onCloseDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isAdded());
        alice.close();
    }

    /** A row bound to a member without a picture shows none of the member it showed before. */
    @Test
    public void rowOfAMemberWithoutPictureShowsNoEarlierPicture() throws Exception {
        RecyclerView list = openDialog(mainWithCallEnabled()).rcvCallMember;
        // The raw Adapter type allows createViewHolder and bindViewHolder on a holder that is
        // never attached to the list.
        RecyclerView.Adapter raw = list.getAdapter();
        SectionIndexer sections = (SectionIndexer) raw;
        assertEquals("E", sections.getSections()[3]);
        RecyclerView.ViewHolder row = raw.createViewHolder(list, 0);
        final ImageView picture = row.itemView.findViewById(R.id.layout_call_member_iv_profile);
        // One detached holder is bound twice, as RecyclerView does when it reuses a row, so the
        // second bind must replace the first member's picture.
        raw.bindViewHolder(row, sections.getPositionForSection(2)); // Carol
        await("Carol's picture", () -> picture.getDrawable() instanceof CustomRoundedBitmapDisplayer.RoundedDrawable);
        raw.bindViewHolder(row, sections.getPositionForSection(3)); // Evan, who has no picture
        assertEquals("Evan Expired", ((TextView) row.itemView.findViewById(R.id.layout_call_member_tv_name)).getText().toString());
        // Half a second gives a late load of Carol's picture time to land; the row must still not
        // show a rounded drawable afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(picture.getDrawable() instanceof CustomRoundedBitmapDisplayer.RoundedDrawable);
    }
}
