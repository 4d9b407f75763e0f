/*
 * Two helpers: a Bluetooth-on check that counts a missing service or adapter as off, and a local
 * timestamp formatter.
 */
package com.zaldelin.tuckySdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class BleUtils {

    /**
     * True when the device has a Bluetooth adapter and it is on.
     */
    static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    static String formatDate(Date date) {
        // A new formatter per call, as SimpleDateFormat instances are not thread-safe; the pattern
        // uses 24-hour time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }
}
