/*
 * Screen that finds Bluetooth printers and lets the user pick one. On start it reloads the saved
 * printer from preferences and tries to connect to it. Next, if Bluetooth is off, it asks for it
 * to be enabled, then checks the location permission, and once that is granted registers a
 * receiver and starts discovery. Found devices that pass the name and address filter fill the
 * list. Tapping one stops discovery, checks its status in the background and, on success, marks it
 * as selected and stores it as "name(mac)". Activity and permission results arrive as EventBus
 * events, not through the fragment's own callbacks.
 */
package com.valmelia.messagepod_display_android.ui.nemonic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.event.ActivityResultEvent;
import com.valmelia.messagepod_display_android.event.RequestPermissionsResult;
import com.valmelia.messagepod_display_android.io.ProgressAsyncTask;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.util.NemonicHelper;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiscoverPrinterFragment extends Fragment {

    private static final String TAG = "DiscoverPrinterFragment";

    private static final int REQUEST_ENABLE_BT = 100;
    private static final int REQUEST_ENABLE_BT_DISCOVERY = 101;

    @BindView(R.id.discover_printer_rcv_searched)
    public RecyclerView mRcvSearched;

    private PrinterListAdapter mSearchedListAdapter;
    private PrinterListItem mCurPrinter;

    private BluetoothAdapter myBluetoothAdapter = null;
    private Set<BluetoothDevice> pairedDevices = null;

    /**
     * Guards unregister, because unregistering a receiver that was never registered throws
     * IllegalArgumentException. This happens when the screen closes before the permission step
     * completes.
     */
    private boolean mIsReceiverRegistered = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar, because the next two
        // lines cast it and use that bar without checks.
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_setting_printer);

        // Stays registered until onDestroy, so enable and permission results are received for the
        // whole life of the fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover_printer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must happen here, because init in onActivityCreated uses mRcvSearched right
        // away.
        ButterKnife.bind(this, view);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty value skips parsing. Otherwise the value is in the "name(mac)" form that
        // selectPrinter writes.
        String curItemStr = Prefs.PREF_CURRENT_PRINTER.get();
        if (!curItemStr.isEmpty()) {
            mCurPrinter = PrinterListItem.parse(curItemStr);
            Log.d(TAG, "onActivityCreated: curMacAddr: " + mCurPrinter);
        }


        // init must run first: it sets myBluetoothAdapter, which checkBTPermission reads.
        // Otherwise the adapter would still be null and the enable prompt would be skipped.
        init();
        checkBTPermission();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_discover_printer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Starts a new scan without clearing the list. Earlier entries stay, and devices found
            // again are dropped by the adapter's MAC check.
            startDiscoveryNow();
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Null on devices without Bluetooth; every later use checks for null, except the
        // enable-result handler.
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mSearchedListAdapter = new PrinterListAdapter(getActivity());
        mSearchedListAdapter.setListener(new PrinterListAdapter.OnPrinterListAdapterListener() {
            @Override
            public void onClickItem(PrinterListItem item) {
                // Discovery is stopped before the connection attempt, so the scan and the
                // connection don't run at once.
                if (myBluetoothAdapter != null && myBluetoothAdapter.isDiscovering()) {
                    myBluetoothAdapter.cancelDiscovery();
                }
                selectPrinter(item);
            }
        });
        mRcvSearched.setAdapter(mSearchedListAdapter);
        mRcvSearched.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Reconnects to the saved printer at startup; if its status check succeeds it becomes the
        // highlighted row once found.
        if (mCurPrinter != null) {
            selectPrinter(mCurPrinter);
        }
    }

    private void checkBTPermission() {
        // Without Bluetooth hardware there is no adapter; the search then reports its failure.
        if (myBluetoothAdapter != null && !myBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back as an ActivityResultEvent to onActivityResult below.
            getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            requestBTPermission();
        }
    }

    private void requestBTPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION);
        // When permission is denied, the answer arrives through onRequestPermissionsResult. When
        // it is already granted, discovery starts at once.
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_ENABLE_BT_DISCOVERY);
        } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
            // sent before anyone listens.
            registerBTDiscoveryReceiver();
            startDiscoveryNow();
        }
    }

    private void registerBTDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();

        // Three actions are registered, but onReceive acts only on ACTION_FOUND; the other two are
        // only logged.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Registered on the activity, so it must be unregistered on that same activity, which
        // onDestroy does.
        getActivity().registerReceiver(bReceiver, filter);
        mIsReceiverRegistered = true;
    }

    private void unregisterBTDiscoveryReceiver() {
        if (mIsReceiverRegistered) {
            getActivity().unregisterReceiver(bReceiver);
            mIsReceiverRegistered = false;
        }
    }

    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d(TAG, "found");

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();

                // A device is listed only if its name and address are both non-empty and the
                // address has the fixed prefix. For example, a nameless device with a matching
                // address is skipped.
                if (deviceName != null && deviceName.length() > 0) {
                    String macAddr = device.getAddress();
                    if (macAddr != null && macAddr.length() > 0) {
                        if (macAddr.startsWith("74:F0:7D") && mSearchedListAdapter != null) { // only devices with this MAC prefix
                            Log.d(TAG, "add printer: " + String.format("%s(%s)", deviceName, macAddr));
                            mSearchedListAdapter.addItem(new PrinterListItem(deviceName, macAddr));
                        }
                    }
                }
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    private void startDiscoveryNow() {
        // The task cancels any scan in progress and starts a new one. A null adapter or a failed
        // start returns false, which shows the search-failure toast.
        new ProgressAsyncTask<Void, Void, Boolean>((AppCompatActivity) getActivity(), false) {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (myBluetoothAdapter != null) {
                    if (myBluetoothAdapter.isDiscovering()) {
                        myBluetoothAdapter.cancelDiscovery();
                    }
                    // Returns as soon as the scan is started; the devices themselves come in later
                    // through bReceiver.
                    return myBluetoothAdapter.startDiscovery();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                super.onPostExecute(res);
                if (!res) {
                    Toast.makeText(getActivity(), R.string.printer_search_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected int getProgressMessageResId() {
                return R.string.printer_searching;
            }
        }.execute();
    }
    
    @SuppressLint("StaticFieldLeak")
    private void selectPrinter(PrinterListItem item) {
        // Both helper calls run in doInBackground, off the main thread. Only the result handling
        // runs on the main thread.
        new ProgressAsyncTask<Void, Void, Integer>((AppCompatActivity) getActivity()) {
            @Override
            protected Integer doInBackground(Void... voids) {
                NemonicHelper.getInstance().setMacAddr(item);
                return NemonicHelper.getInstance().getStatus();
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                Log.d(TAG, "selectPrinter: status = " + status);
                // A status of 0 is the only one treated as connected. Any other value is turned
                // into a message by convertValueToString and shown as a toast.
                if (status == 0) {
                    mSearchedListAdapter.setSelectedPrinter(item);
                    
                    String printerName = NemonicHelper.getInstance().getPrinterName();
                    // Uses the name reported by the helper, not the list item's name. For example
                    // it saves "Pod(11:22:33:44:55:66)", which PrinterListItem.parse reads back on
                    // the next start.
                    Prefs.PREF_CURRENT_PRINTER.set(String.format("%s(%s)", printerName, item.getMacAddr()));
                } else {
                    Toast.makeText(getActivity(),
                            NemonicHelper.convertValueToString(status, NemonicHelper.TYPE_PRINTER_STATUS), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected int getProgressMessageResId() {
                return R.string.printer_connecting;
            }
        }.execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityResult(ActivityResultEvent event) {
        if (event.requestCode == REQUEST_ENABLE_BT) {
            // This is reached only after an enable request, which is made only when the adapter
            // was non-null.
            if (myBluetoothAdapter.isEnabled()) {
                requestBTPermission();
            } else {
                // Declining to turn on Bluetooth closes the whole screen.
                getActivity().finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestPermissionsResult(RequestPermissionsResult result) {
        if (result.requestCode == REQUEST_ENABLE_BT_DISCOVERY) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial
            // and closes the screen.
            if (result.grantResults.length > 0 && result.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerBTDiscoveryReceiver();
                startDiscoveryNow();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both cleanups pair with the registrations made in registerBTDiscoveryReceiver and
        // onCreate.
        unregisterBTDiscoveryReceiver();
        EventBus.getDefault().unregister(this);
    }
}
