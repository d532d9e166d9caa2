package com.valmelia.messagepod_display_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.SettingFragment;
import com.valmelia.messagepod_display_android.util.PagingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MemberClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void everySettingReachesTheMainScreen() throws Exception {
        ActivityController<MainActivity> mc = signInToMain();
        MainActivity main = mc.get();
        TextView empty = main.findViewById(R.id.main_tv_empty);
        System.out.println("EMPTY vis=" + empty.getVisibility() + " text=" + empty.getText());

        System.out.println("T " + System.currentTimeMillis());
        ActivityController<OneFragmentActivity> sc = openSettings(mc);
        System.out.println("T " + System.currentTimeMillis());
        SettingFragment settings = settings(sc);
        click(settings, "PREF_EMPTY_MESSAGE");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText("Nothing yet");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(settings, "PREF_BG_COLOR");
        pickColour(sc.get(), 1);
        click(settings, "PREF_TIME_INTERVAL");
        pick("10 seconds");
        click(settings, "PREF_PAGING_LOOPING");
        click(settings, "PREF_SHOW_TIME_BOARD");
        click(settings, "PREF_CALL_ENABLE");
        System.out.println("T " + System.currentTimeMillis());
        goBack(mc, sc);
        System.out.println("T " + System.currentTimeMillis());
        System.out.println("PREFS1 " + Prefs.PREF_EMPTY_MESSAGE.get() + " " + Prefs.PREF_PAGING_LOOPING.get() + " " + Prefs.PREF_SHOW_TIME_BOARD.get() + " " + Prefs.PREF_CALL_ENABLE.get() + " " + Prefs.PREF_BG_COLOR.get());
        System.out.println("EMPTY vis=" + empty.getVisibility() + " text=" + empty.getText() + " color=" + Integer.toHexString(empty.getCurrentTextColor()));
        System.out.println("TIMEBOARD vis=" + main.findViewById(R.id.main_time_board).getVisibility());
        System.out.println("CALL vis=" + main.findViewById(R.id.main_btn_call).getVisibility());
        PagingUtil pu = (PagingUtil) field(main, "mPagingUtil");
        System.out.println("PAGING interval=" + field(pu, "mTimeInterval") + " looping=" + pu.isLooping());
        System.out.println("BG=" + main.findViewById(R.id.main_pager).getBackground());

        MemberClient.sendText("alice", "alice1234", "display", "hello display");
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        await("page", () -> message(pager) != null);

        sc = openSettings(mc);
        settings = settings(sc);
        click(settings, "PREF_TEXT_SIZE");
        pick("Larger (60)");
        click(settings, "PREF_TEXT_COLOR");
        int colour = pickColour(sc.get(), 3);
        goBack(mc, sc);
        TextView tv = message(pager);
        System.out.println("MSG size=" + tv.getTextSize() + " color=" + Integer.toHexString(tv.getCurrentTextColor()) + " want " + Integer.toHexString(colour));
        System.out.println("PREFS " + Prefs.PREF_TEXT_SIZE.get() + " " + Prefs.PREF_TEXT_COLOR.get() + " " + Prefs.PREF_BG_COLOR.get() + " " + Prefs.PREF_TIME_INTERVAL.get());
    }

    /** Opens Settings from the main screen's menu. */
    private ShadowActivity.IntentForResult request;

    ActivityController<OneFragmentActivity> openSettings(ActivityController<MainActivity> mc) throws Exception {
        shadowOf(mc.get()).clickMenuItem(R.id.menu_main_settings);
        request = lastRequest(mc.get());
        mc.pause();
        ActivityController<OneFragmentActivity> sc = Robolectric.buildActivity(OneFragmentActivity.class, request.intent).setup();
        mc.stop();
        return sc;
    }

    /** The last activity started for a result (the list is shared by all activities). */
    static ShadowActivity.IntentForResult lastRequest(Activity a) {
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) { System.out.println("R " + r.requestCode + " " + r.intent); if (request == null) request = r; }
        return request;
    }

    static SettingFragment settings(ActivityController<OneFragmentActivity> sc) {
        return (SettingFragment) sc.get().getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName());
    }

    /** Leaves Settings by the action bar's home button; the main screen gets the result. */
    void goBack(ActivityController<MainActivity> mc, ActivityController<OneFragmentActivity> sc) throws Exception {
        shadowOf(sc.get()).clickMenuItem(android.R.id.home);
        assertTrue(sc.get().isFinishing());
        sc.pause();
        System.out.println("REQ " + request.requestCode);
        shadowOf(mc.get()).callOnActivityResult(request.requestCode, shadowOf(sc.get()).getResultCode(), shadowOf(sc.get()).getResultIntent());
        mc.restart().resume();
        sc.stop().destroy();
        await("main screen", () -> true);
    }

    /** Taps the row of the preference with this key. */
    static void click(SettingFragment settings, String key) throws Exception {
        RecyclerView list = settings.getListView();
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        await("row " + key, () -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        await("click " + key, () -> true);
    }

    /** Taps the entry with this text in the list dialog shown. */
    static void pick(String text) throws Exception {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
                await("pick " + text, () -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Taps a swatch in the colour dialog and then its select button; returns the colour. */
    static int pickColour(Activity a, int index) throws Exception {
        await("colour dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        await("swatches", () -> grid.getChildCount() > index);
        View swatch = grid.getChildAt(index).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view);
        int colour = (int) grid.getAdapter().getItem(index);
        swatch.performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("colour picked", () -> !d.isShowing());
        return colour;
    }

    /** The text view of the page on screen, if it shows a text message. */
    static TextView message(RecyclerView pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView tv = pager.getChildAt(i).findViewById(R.id.layout_paging_item_tv_message);
            if (tv != null) return tv;
        }
        return null;
    }
}
