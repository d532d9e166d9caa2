/*
 * Drives the settings screen the way a user would and checks where each choice lands: in Prefs and
 * on the main screen's current page. openSettings launches settings from the main menu and saves
 * that launch in request, and goBack uses request to hand the settings result back, so goBack must
 * follow openSettings in the same test. click taps a preference row by key, and pick and
 * pickColour answer the dialog that the row opens.
 */
package com.valmelia.messagepod_display_android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.gigapod.GigapodFileListFragment;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.ui.main.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MemberClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * Set by openSettings and read only by goBack, whose requestCode routes the settings result to
     * main's onActivityResult.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void textSizeAndColourChosenInSettingsReachTheCurrentPage() throws Exception {
        ActivityController<MainActivity> mc = signInToMain();
        MemberClient.sendText("alice", "alice1234", "display", "hello display");
        final RecyclerView pager = mc.get().findViewById(R.id.main_pager);
        await("page", () -> message(pager) != null);

        ActivityController<OneFragmentActivity> sc = openSettings(mc);
        click(settings(sc), Prefs.PREF_TEXT_SIZE.name());
        pick("Larger (60)");
        click(settings(sc), Prefs.PREF_TEXT_COLOR.name());
        // Index 2 is the third swatch, and its colour is read back from the dialog rather than
        // fixed in the test.
        int colour = pickColour(2);
        goBack(mc, sc);

        TextView page = message(pager);
        // Size 60 is in sp while getTextSize is in pixels: with a scaledDensity of 2.0, 60 sp must
        // come to 120 px, within 0.01.
        assertEquals(60f * page.getResources().getDisplayMetrics().scaledDensity, page.getTextSize(), 0.01f);
        assertEquals(colour, page.getCurrentTextColor());
        assertEquals(colour, (int) Prefs.PREF_TEXT_COLOR.get());
    }

    @Test
    public void aListValueReachesPrefsAsItsNumberAndACheckBoxAsItsBoolean() throws Exception {
        ActivityController<OneFragmentActivity> sc = openSettings(signInToMain());
        click(settings(sc), Prefs.PREF_TIME_INTERVAL.name());
        pick("10 seconds");
        click(settings(sc), Prefs.PREF_CALL_ENABLE.name());
        // getAll returns the stored object as it is, and assertEquals compares with equals, so the
        // entry "10 seconds" passes only if it was stored as the Long 10000, not as an Integer or
        // a string.
        assertEquals(10000L, Prefs.INSTANCE.getAll().get(Prefs.PREF_TIME_INTERVAL.name()));
        assertEquals(Boolean.TRUE, Prefs.INSTANCE.getAll().get(Prefs.PREF_CALL_ENABLE.name()));
    }

    @Test
    public void gigapodOnWhileSignedOutOpensTheFileListAndCancellingItTurnsGigapodOff() throws Exception {
        ActivityController<OneFragmentActivity> sc = openSettings(signInToMain());
        click(settings(sc), Prefs.PREF_GIGAPOD_ENABLED.name());
        assertTrue((boolean) Prefs.PREF_GIGAPOD_ENABLED.get());

        ShadowActivity.IntentForResult files = shadowOf(sc.get()).getNextStartedActivityForResult();
        assertEquals(GigapodFileListFragment.class.getName(), files.intent.getStringExtra(OneFragmentActivity.EXTRA_FRAGMENT_NAME));
        // The two activities are separate controllers, so the switch is walked by hand: settings
        // pauses, the file list is built from the captured intent, and its result is later
        // forwarded with callOnActivityResult.
        sc.pause();
        ActivityController<OneFragmentActivity> fc = Robolectric.buildActivity(OneFragmentActivity.class, files.intent).setup();
        await("GigaPod sign-in", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("file list closed", () -> fc.get().isFinishing());
        // The file list's result code goes back under the original request code, with no data
        // intent.
        shadowOf(sc.get()).callOnActivityResult(files.requestCode, shadowOf(fc.get()).getResultCode(), null);
        sc.resume();

        assertFalse(((SwitchPreference) settings(sc).findPreference(Prefs.PREF_GIGAPOD_ENABLED.name())).isChecked());
        assertFalse((boolean) Prefs.PREF_GIGAPOD_ENABLED.get());
    }

    /** Opens Settings from the main screen's menu. */
    private ActivityController<OneFragmentActivity> openSettings(ActivityController<MainActivity> mc) {
        // The steps keep the order of a real switch: the new activity is started for result, the
        // old one pauses, setup creates and resumes the new one, and then the old one stops.
        shadowOf(mc.get()).clickMenuItem(R.id.menu_main_settings);
        request = shadowOf(mc.get()).getNextStartedActivityForResult();
        mc.pause();
        ActivityController<OneFragmentActivity> sc = Robolectric.buildActivity(OneFragmentActivity.class, request.intent).setup();
        mc.stop();
        return sc;
    }

    /** Leaves Settings by the action bar's home button; the main screen gets its result. */
    private void goBack(ActivityController<MainActivity> mc, ActivityController<OneFragmentActivity> sc) throws Exception {
        shadowOf(sc.get()).clickMenuItem(android.R.id.home);
        assertTrue(sc.get().isFinishing());
        sc.pause();
        // Settings' result code and intent reach main under the code saved in request; main is
        // restarted and resumed before settings is stopped and destroyed, as when a screen returns
        // to the one before it.
        shadowOf(mc.get()).callOnActivityResult(request.requestCode, shadowOf(sc.get()).getResultCode(), shadowOf(sc.get()).getResultIntent());
        mc.restart().resume();
        sc.stop().destroy();
        // The condition is true at once, so this line checks no state; any effect comes from what
        // await does around the check.
        await("main screen", () -> true);
    }

    private static SettingFragment settings(ActivityController<OneFragmentActivity> sc) {
        // Relies on OneFragmentActivity having added the fragment with its class name as tag;
        // under another tag this returns null.
        return (SettingFragment) sc.get().getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName());
    }

    /** Taps the row of the preference with this key. */
    private static void click(SettingFragment settings, String key) throws Exception {
        RecyclerView list = settings.getListView();
        // The preference adapter gives the row position for a key; scrolling there makes the
        // RecyclerView bind the row, and only a bound row has a view holder to click.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        await("row " + key, () -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        await("click " + key, () -> true);
    }

    /** Taps the entry with this text in the list dialog shown. */
    private static void pick(String text) throws Exception {
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Items are compared by their string form and the first match wins, so a duplicate
            // label further down is never tapped.
            if (text.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                await("pick " + text, () -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Taps a swatch in the colour dialog, then its select button; returns the swatch's colour. */
    private static int pickColour(int index) throws Exception {
        await("colour dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        GridView swatches = dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // The grid must hold index + 1 children, for example 3 for index 2, before getChildAt can
        // return that swatch.
        await("swatches", () -> swatches.getChildCount() > index);
        swatches.getChildAt(index).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("colour picked", () -> !dialog.isShowing());
        // The adapter item at the swatch index is cast to int, so the items must be boxed Integer
        // colours.
        return (int) swatches.getAdapter().getItem(index);
    }

    /** The text of the page on screen, if it shows a text message. */
    private static TextView message(RecyclerView pager) {
        // Only children attached to the pager are scanned; null means no page on screen has a
        // message text view, as before the first page is laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.layout_paging_item_tv_message);
            if (text != null) return text;
        }
        return null;
    }

    @Test
    public void aBooleanPrefWithNoDefaultReadsFalseUntilSet() {
        // Runs without signing in: the unset pref must read false rather than null, and one
        // set(true) must read back as true.
        assertFalse(Prefs.PREF_EXIST_NOTICE.<Boolean>get());
        Prefs.PREF_EXIST_NOTICE.set(true);
        assertTrue(Prefs.PREF_EXIST_NOTICE.<Boolean>get());
    }
}
