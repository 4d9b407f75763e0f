/*
 * Scans for BLE devices whose advertised name contains "tucky" and reports each one's address and
 * RSSI through TuckyScannerCallback. startScan picks the Lollipop BluetoothLeScanner API or the
 * older LeScanCallback API by SDK level, and stopScan picks the same one to stop it. The scanning
 * flag is shared by both paths: it makes start and stop do nothing when repeated, and results that
 * arrive while it is false are dropped. An adapter-state receiver registered during a scan reports
 * the adapter switching off as an error and clears the flag.
 */
package com.zaldelin.tuckySdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "deprecation"})
public class TuckyScanner {

    public static final int ERROR_BLE_ADAPTER_IS_DISABLED = 1;

    // Set in startScan and cleared in stopScan or when the adapter turns off; both scan callbacks
    // check it before reporting.
    private boolean scanning = false;
    private TuckyScannerCallback callback = null;
    private Context context = null;
    // Fetched once in the constructor and reused for every scan.
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;
    // The scanner and the two callback objects are kept because each stop call must pass the same
    // callback instance the scan was started with.
    private ScanCallback scanCallback = null;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    // Registered in startScan, and unregistered when scanning ends. When the adapter turns off,
    // scanning is cleared so a later startScan is not ignored.
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF && callback != null) {
                    callback.onError(ERROR_BLE_ADAPTER_IS_DISABLED);
                    // Clearing the flag here lets a later startScan run, and makes stopScan skip
                    // its own unregisterReceiver for this receiver. If callback is null, this
                    // branch is skipped and the flag stays set.
                    scanning = false;
                    TuckyScanner.this.context.unregisterReceiver(this);
                }
            }
        }
    };


    @SuppressWarnings("WeakerAccess")
    public TuckyScanner(@NonNull Context context, TuckyScannerCallback callback) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.context = context;
        this.callback = callback;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startLollipopScan() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanning) {
                    BluetoothDevice device = result.getDevice();
                    // Case-insensitive substring match: "Tucky-01" and "MYTUCKY" both pass, while
                    // devices with no advertised name are skipped.
                    if (device.getName() != null && device.getName().toLowerCase().contains("tucky")) {
                        callback.onTuckyScanned(device.getAddress(), result.getRssi());
                    }
                }
            }
        };

        // Low-latency mode scans continuously, so results arrive quickly.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // No filters: all devices are scanned and filtered by name in the callback
        List<ScanFilter> filters = new ArrayList<>();

        // Start the scanning
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        leScanner.startScan(filters, settings, scanCallback);
    }


    // Path for SDK levels below Lollipop, using the same name rule and flag gate.
    private void startLegacyScan() {
        //noinspection deprecation
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (scanning) {
                    if (device.getName() != null && device.getName().toLowerCase().contains("tucky")) {
                        callback.onTuckyScanned(device.getAddress(), rssi);
                    }
                }
            }
        };

        //noinspection deprecation
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopLollipopScan() {
        leScanner.stopScan(scanCallback);
    }


    private void stopLegacyScan() {
        //noinspection deprecation
        bluetoothAdapter.stopLeScan(leScanCallback);
    }


    public boolean isScanning() {
        return this.scanning;
    }


    // Does nothing while already scanning. With the adapter off, it reports an error and changes
    // nothing. The flag is set before the scan starts so the first results pass the gate, and
    // onScanStart fires after the platform call.
    public void startScan() {
        if (!scanning) {
            if (!BleUtils.isBluetoothEnabled(context)) {
                callback.onError(ERROR_BLE_ADAPTER_IS_DISABLED);
            } else {
                scanning = true;

                context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startLollipopScan();
                } else {
                    startLegacyScan();
                }

                callback.onScanStart();
            }
        }
    }


    // The flag is cleared first, so results that arrive late are dropped. After the adapter-off
    // receiver has cleared it, this does nothing at all.
    public void stopScan() {
        if (scanning) {
            scanning = false;
            context.unregisterReceiver(stateReceiver);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopLollipopScan();
            } else {
                stopLegacyScan();
            }

            callback.onScanStop();
        }
    }
}
