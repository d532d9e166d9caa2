/*
 * Shows the settings screen built from R.xml.preference and copies each changed value into Prefs.
 * Checkbox and switch values are written when they are clicked, and every other preference gets a
 * change listener the first time it is clicked, which parses the new value and stores it. Turning
 * on the gigapod switch while not logged in, or tapping the folder item, opens the gigapod file
 * list as a request for a result. That result comes back as an ActivityResultEvent over EventBus,
 * and a cancel turns the switch off again. The fragment is registered on EventBus from onCreate to
 * onDestroy.
 */
package com.valmelia.messagepod_display_android.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.event.ActivityResultEvent;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.gigapod.GigapodFileListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingFragment extends PreferenceFragmentCompat {
    private static final String TAG = SettingFragment.class.getSimpleName();
    /**
     * Request code used to start the file list; onActivityResult ignores events carrying any other
     * code.
     */
    private static final int REQUEST_GIGAPOD_FILES          = 1;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar, or these casts and
        // calls fail.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_settings);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate, not onResume, lets the result event arrive while another
        // activity covers this one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Log.d(TAG, "onPreferenceTreeClick: ");

        // Keys in the XML must equal the Prefs constant names, because each branch compares the
        // key with name().
        if (preference.getKey().equals(Prefs.PREF_PAGING_LOOPING.name())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            // A two-state preference flips its state before this callback runs, so isChecked is
            // already the new value.
            Prefs.PREF_PAGING_LOOPING.set(checkBoxPreference.isChecked());
            Log.d(TAG, "PREF_PAGING_LOOPING " + checkBoxPreference.isChecked());
        }
        else if (preference.getKey().equals(Prefs.PREF_SHOW_TIME_BOARD.name())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            Prefs.PREF_SHOW_TIME_BOARD.set(checkBoxPreference.isChecked());
            Log.d(TAG, "PREF_SHOW_TIME_BOARD " + checkBoxPreference.isChecked());
        }
        else if (preference.getKey().equals(Prefs.PREF_CALL_ENABLE.name())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            Prefs.PREF_CALL_ENABLE.set(checkBoxPreference.isChecked());
            Log.d(TAG, "PREF_CALL_ENABLE " + checkBoxPreference.isChecked());
        }
        else if (preference.getKey().equals(Prefs.PREF_GIGAPOD_ENABLED.name())) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            Prefs.PREF_GIGAPOD_ENABLED.set(switchPreference.isChecked());
            // The file list opens only when the switch has just been turned on and
            // PREF_GIGAPOD_LOGGED_IN is false.
            if (switchPreference.isChecked() && !(Boolean) Prefs.PREF_GIGAPOD_LOGGED_IN.get()) goGigapodFileListView();
            Log.d(TAG, "PREF_GIGAPOD_ENABLED " + switchPreference.isChecked());
        }
        else if (preference.getKey().equals("PREF_GIGAPOD_SELECT_FOLDER")) {
            goGigapodFileListView();
        }
        else if (preference.getKey().equals(Prefs.PREF_SELF_CAMERA_ENABLE.name())) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            Prefs.PREF_SELF_CAMERA_ENABLE.set(switchPreference.isChecked());
            Log.d(TAG, "PREF_SELF_CAMERA_ENABLE " + switchPreference.isChecked());
        }
        else {

            // The listener is installed when the preference is clicked, before its dialog commits
            // a value, so the first change is caught. Each later click replaces the listener.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    Log.d(TAG, "onPreferenceChange: " + newValue);

                    if (preference.getKey().equals(Prefs.PREF_TIME_INTERVAL.name())) {
                        // List and text preferences deliver Strings, so "30" is stored as 30L.
                        // Text that is not a number throws NumberFormatException.
                        Prefs.PREF_TIME_INTERVAL.set(Long.valueOf((String)newValue));
                        Log.d(TAG, "PREF_TIME_INTERVAL " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_NEW_MESSAGE_TYPE.name())) {
                        Prefs.PREF_NEW_MESSAGE_TYPE.set(Integer.valueOf((String) newValue));
                        Log.d(TAG, "PREF_NEW_MESSAGE_TYPE " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_TEXT_SIZE.name())) {
                        Prefs.PREF_TEXT_SIZE.set(Integer.valueOf((String)newValue));
                        Log.d(TAG, "PREF_TEXT_SIZE " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_TEXT_COLOR.name())) {
                        // Color preferences deliver an int; for example, 0xFFFF0000 is logged as
                        // "ffff0000".
                        Prefs.PREF_TEXT_COLOR.set(newValue);
                        Log.d(TAG, "PREF_TEXT_COLOR " + Integer.toHexString((int) newValue));
                    }
                    else if (preference.getKey().equals(Prefs.PREF_BG_COLOR.name())) {
                        Prefs.PREF_BG_COLOR.set(newValue);
                        Log.d(TAG, "PREF_BG_COLOR " + Integer.toHexString((int) newValue));
                    }
                    else if (preference.getKey().equals(Prefs.PREF_IMAGE_SCALE_TYPE.name())) {
                        Prefs.PREF_IMAGE_SCALE_TYPE.set(Integer.valueOf((String) newValue));
                        Log.d(TAG, "PREF_IMAGE_SCALE_TYPE " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_CALL_MESSAGE.name())) {
                        Prefs.PREF_CALL_MESSAGE.set(newValue);
                        Log.d(TAG, "PREF_CALL_MESSAGE " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_EMPTY_MESSAGE.name())) {
                        Prefs.PREF_EMPTY_MESSAGE.set(newValue);
                        Log.d(TAG, "PREF_EMPTY_MESSAGE " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_PAGING_PERIOD.name())) {
                        Prefs.PREF_PAGING_PERIOD.set(Integer.valueOf((String) newValue));
                        Log.d(TAG, "PREF_PAGING_PERIOD " + newValue);
                    }
                    else if (preference.getKey().equals(Prefs.PREF_PAGING_LIMIT.name())) {
                        Prefs.PREF_PAGING_LIMIT.set(Integer.valueOf((String) newValue));
                        Log.d(TAG, "PREF_PAGING_LIMIT " + newValue);
                    }

                    // Returning true lets the preference also save the new value itself.
                    return true;
                }
            });
        }

        // Called for every key, so the default handling, such as opening dialogs, still runs after
        // the Prefs update.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Color preferences show their own dialog when clicked; every other type goes to the
        // default handling.
        if(preference instanceof ColorPreferenceCompat){
            return;
        }else{
            super.onDisplayPreferenceDialog(preference);
        }
    }

    public void goGigapodFileListView() {
        // Starts a separate activity that hosts GigapodFileListFragment and expects a result for
        // REQUEST_GIGAPOD_FILES.
        OneFragmentActivity.start((AppCompatActivity) getActivity(),
                GigapodFileListFragment.class.getName(), null, REQUEST_GIGAPOD_FILES);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityResult(ActivityResultEvent e) {
        if(e.requestCode == REQUEST_GIGAPOD_FILES) {

            switch (e.resultCode) {
                // Only a cancel is handled; any other result code leaves the switch as it is.
                case Activity.RESULT_CANCELED: {
                    SwitchPreference switchPreference = (SwitchPreference) findPreference(Prefs.PREF_GIGAPOD_ENABLED.name());
                    // Unchecking the switch and then writing its state keeps the switch and Prefs
                    // both false.
                    switchPreference.setChecked(false);
                    Prefs.PREF_GIGAPOD_ENABLED.set(switchPreference.isChecked());
                    break;
                }
            }
        }
    }
}
