/*
 * Drives one BLE link to the sensor at a given address and turns its data into TuckyCallback
 * events. connect() registers adapter and bond receivers and opens a GATT client; once the link is
 * up, the device is bonded if needed and then its services are discovered. Discovery starts a
 * six-step setup chain in advanceSetup, where each step issues one GATT request and the completion
 * callback of that request moves setupStep on. Battery notifications become TuckyBattery and
 * temperature indications become TuckyTemperature. connectionStatus is shared by the GATT
 * callbacks and the public methods, and losing the link closes the client and unregisters both
 * receivers.
 */
package com.zaldelin.tuckySdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("unused")
public
class Tucky {

    private String logTag = "Tucky";
    /**
     * Used to resolve the remote device in connect() and to ignore bond broadcasts about other
     * devices.
     */
    private String deviceAddress = null;
    private TuckyCallback callback = null;

    public final static int ERROR_BLE_ADAPTER_IS_DISABLED = 1;
    public final static int ERROR_CONNECTION_FAILED = 2;

    public final static int CONNECTION_STATUS_DISCONNECTED = 10;
    public final static int CONNECTION_STATUS_CONNECTING = 11;
    public final static int CONNECTION_STATUS_CONNECTED = 12;

    /**
     * Goes to CONNECTING in connect(), to CONNECTED on the first battery notification, and back to
     * DISCONNECTED when the link drops. Being CONNECTING is what turns a drop into an error.
     */
    private int connectionStatus = CONNECTION_STATUS_DISCONNECTED;

    /**
     * Index of the request advanceSetup last issued; it is reset to 0 on each successful service
     * discovery.
     */
    private int setupStep = 0;

    private Context context = null;

    /**
     * Set by connect() and used by the setup helpers, disconnect() and the bond receiver.
     */
    private BluetoothGatt gatt = null;


    /**
     * Finishes the bonding path: when onConnectionStateChange starts pairing, service discovery is
     * resumed here once this device reports BOND_BONDED. Broadcasts for other addresses or other
     * bond states are ignored.
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the bond info
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The -1 default for a missing extra never equals BOND_BONDED, so such broadcasts are
            // ignored.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            if (device.getAddress().equals(deviceAddress) && bondState == BluetoothDevice.BOND_BONDED) {
                gatt.discoverServices();
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt mGatt, int status, int newState) {
            // A non-success status is handled like a disconnection, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    // BOND_BONDING matches no case, so discovery waits for bondStateReceiver to
                    // see the bond complete.
                    switch (mGatt.getDevice().getBondState()) {
                        // Already bonded
                        case BluetoothDevice.BOND_BONDED:
                            mGatt.discoverServices();
                            break;

                        // Not bonded, we should bond
                        case BluetoothDevice.BOND_NONE:

                            // Bond explicitly where createBond is available
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // createBond only starts pairing; discovery follows in
                                // bondStateReceiver.
                                mGatt.getDevice().createBond();
                            }

                            // Otherwise go straight to services discovery
                            else {
                                mGatt.discoverServices();
                            }

                            break;
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    release(mGatt);

                    // We notify an error only during connecting
                    if (connectionStatus == CONNECTION_STATUS_CONNECTING) {
                        callback.onError(Tucky.this, ERROR_CONNECTION_FAILED);
                    }

                    setConnectionStatus(Tucky.CONNECTION_STATUS_DISCONNECTED);

                } else {
                    Log.w(logTag, "connection state change to unknown state(" + newState + ")");
                }
            } else {
                release(mGatt);
                // We notify an error only during connecting
                if (connectionStatus == CONNECTION_STATUS_CONNECTING) {
                    callback.onError(Tucky.this, ERROR_CONNECTION_FAILED);
                }

                setConnectionStatus(Tucky.CONNECTION_STATUS_DISCONNECTED);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt mGatt, int status) {
            // Every successful discovery, including a repeated one, restarts the chain at step 0.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Setup routine entry point (When services discovered)
                advanceSetup(true);

            } else {
                Log.w(logTag, "onServicesDiscovered unknown status (" + status + ")");
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Android's BluetoothGatt runs one outstanding operation at a time, so the next setup
            // request is sent only once this one completes. The UUID checks stop writes to other
            // descriptors from moving the chain. A failed write only logs, and the chain stops.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Step 3 done, start indications on temperature
                if (descriptor.getCharacteristic().getUuid().equals(GattUuids.CUSTOM_CHARACTERISTIC_2_UUID)) {
                    advanceSetup(false);
                }

                // Step 0 done (notifications on battery level)
                else if (descriptor.getCharacteristic().getUuid().equals(GattUuids.BATTERY_LEVEL_UUID)) {
                    advanceSetup(false);
                }

                // Step 1 done, write the configuration value
                else if (descriptor.getCharacteristic().getUuid().equals(GattUuids.CUSTOM_CHARACTERISTIC_UUID)) {
                    advanceSetup(false);
                }

                // Step 4 done (indications on temperature), update the date of the sensor
                else if (descriptor.getCharacteristic().getUuid().equals(GattUuids.TEMPERATURE_MEASUREMENT_UUID)) {
                    advanceSetup(false);
                }

            } else {
                Log.w(logTag, "onDescriptorWrite unknown status(" + status + ")");
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // In case the characteristic has been updated, we should get the data here.
            final byte[] data = characteristic.getValue();

            // Every battery notification sets CONNECTED, but setConnectionStatus notifies only on
            // the first one.
            if (characteristic.getUuid().equals(GattUuids.BATTERY_LEVEL_UUID)) {
                setConnectionStatus(Tucky.CONNECTION_STATUS_CONNECTED);
                if (data != null && data.length >= 1) {
                    callback.onNewBattery(Tucky.this, new TuckyBattery(data));
                } else {
                    Log.w(logTag, "battery notification too short");
                }
            } else if (characteristic.getUuid().equals(GattUuids.TEMPERATURE_MEASUREMENT_UUID)) {
                // TuckyTemperature reads indices 0 through 12, hence the 13-byte minimum.
                if (data != null && data.length >= 13) {
                    callback.onNewTemperature(Tucky.this, new TuckyTemperature(data));
                } else {
                    Log.w(logTag, "temperature indication too short");
                }
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the step 2 configuration write moves the chain on. The step 5 time write also
            // completes here but matches no UUID, so setupStep stays at 5 and setup ends.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Step 2 done (configuration value written)
                if (characteristic.getUuid().equals(GattUuids.CUSTOM_CONFIG_UUID)) {
                    advanceSetup(false);
                }

            } else {
                Log.w(logTag, "onCharacteristicWrite unknown status(" + status + ")");
            }
        }
    };

    /**
     * Nothing is connected until connect(). Most paths call the callback without a null check, so
     * a non-null one is needed.
     */
    @SuppressWarnings("WeakerAccess")
    public Tucky(@NonNull String deviceAddress, @NonNull Context context, TuckyCallback callback) {
        this.deviceAddress = deviceAddress;
        this.context = context;
        this.callback = callback;
    }


    /**
     * The callback runs before the field is updated, so getConnectionStatus() called inside it
     * still returns the old status. Repeating the same status notifies nobody.
     */
    private void setConnectionStatus(int status) {
        if (connectionStatus != status) {
            callback.onConnectionStatusChange(this, status);
        }

        this.connectionStatus = status;
    }


    /**
     * The link is over: its GATT client and the receivers that connect() registered are let go
     * before anyone hears of it, so a later connect() starts afresh.
     */
    private void release(BluetoothGatt mGatt) {
        // unregisterReceiver throws for a receiver that is not registered, so this must run at
        // most once per connect().
        mGatt.close();
        context.unregisterReceiver(adapterStateReceiver);
        context.unregisterReceiver(bondStateReceiver);
    }


    /**
     * The local flag makes Android deliver the values to onCharacteristicChanged, and the
     * descriptor write asks the peripheral to send them. Its completion arrives in
     * onDescriptorWrite, which advances the setup.
     */
    private void enableIndications(@NonNull BluetoothGattCharacteristic characteristic) {
        // Local activation
        gatt.setCharacteristicNotification(characteristic, true);

        // Remote activation
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }


    /**
     * Completion is reported to onCharacteristicWrite.
     */
    private void writeCharacteristicValue(@NonNull BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }


    /**
     * Setup routine
     *
     * @param restart (boolean) true in case we should start from scratch (first step)
     */
    private void advanceSetup(boolean restart) {
        // For example, discovery gives step 0 (battery); the battery, custom and temperature
        // descriptor writes and the config write each add one, reaching step 5 (time). No callback
        // advances past 5.
        setupStep = restart ? 0 : setupStep + 1;

        switch (setupStep) {
            // Notification on battery
            case 0:
                enableNotifications(gatt.getService(GattUuids.BATTERY_SERVICE_UUID).getCharacteristic(GattUuids.BATTERY_LEVEL_UUID));
                break;

            // Indications on the first custom characteristic
            case 1:
                enableIndications(gatt.getService(GattUuids.CUSTOM_SERVICE_2_UUID).getCharacteristic(GattUuids.CUSTOM_CHARACTERISTIC_UUID));
                break;

            // Configuration value
            case 2:
                // 38.4 scaled by 100, 16 bits little-endian
                byte[] value = new byte[]{
                        (byte) ((int) (38.4 * 100) & 0xFF),
                        (byte) (((int) (38.4 * 100) >> 8) & 0xFF)
                };

                // (int) (38.4 * 100) is 3840, which is 0x0F00, so the bytes sent are {0x00, 0x0F}.
                // `value`, declared in case 2, is in scope for the whole switch and is reassigned
                // in case 5.
                writeCharacteristicValue(gatt.getService(GattUuids.CUSTOM_SERVICE_UUID).getCharacteristic(GattUuids.CUSTOM_CONFIG_UUID), value);
                break;

            // Indications on the second custom characteristic
            case 3:
                enableIndications(gatt.getService(GattUuids.CUSTOM_SERVICE_3_UUID).getCharacteristic(GattUuids.CUSTOM_CHARACTERISTIC_2_UUID));
                break;

            // Indications on temperature
            case 4:
                enableIndications(gatt.getService(GattUuids.THERMOMETER_SERVICE_UUID).getCharacteristic(GattUuids.TEMPERATURE_MEASUREMENT_UUID));
                break;

            // Updated date
            case 5:
                // We update the date of the sensor
                BluetoothGattCharacteristic characteristic = gatt.getService(GattUuids.CURRENT_TIME_SERVICE_UUID).getCharacteristic(GattUuids.CURRENT_TIME_UUID);

                // getInstance holds the current time, so the fields read after setTimeZone are
                // computed in that zone.
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("+0000"));

                // Ten bytes: the year little-endian, the month plus one because Calendar months
                // start at 0, the day, hour, minute and second, the weekday, and two zero bytes.
                // Calendar counts Sunday as 1, so Sunday gives (1+5)%7+1 = 7 and Monday (2) gives
                // 1.
                value = new byte[]{
                        // Year 16 bits
                        (byte) (c.get(Calendar.YEAR) & 0xFF),
                        (byte) ((c.get(Calendar.YEAR) >> 8) & 0xFF),
                        (byte) (c.get(Calendar.MONTH) + 1), /* Month */
                        (byte) c.get(Calendar.DATE), /* Day */
                        (byte) c.get(Calendar.HOUR_OF_DAY), /* Hour */
                        (byte) c.get(Calendar.MINUTE), /* Minute */
                        (byte) c.get(Calendar.SECOND),
                        (byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), /* Day of week, Monday is 1 */
                        0,
                        0
                };

                writeCharacteristicValue(characteristic, value);

                // End of setup
                break;
        }
    }


    /**
     * Same two-part activation as enableIndications but with the notification value; it serves
     * only the battery level, at step 0.
     */
    private void enableNotifications(@NonNull BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }


    /**
     * Reports a switched-off adapter as an error; it leaves connectionStatus and the GATT client
     * untouched. It is the only callback use guarded against null.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF && callback != null) {
                    callback.onError(Tucky.this, ERROR_BLE_ADAPTER_IS_DISABLED);
                }
            }
        }
    };


    public void connect() {
        // When Bluetooth is off, nothing is registered and no status changes; only the error is
        // reported.
        if (BleUtils.isBluetoothEnabled(context)) {
            // Set before connectGatt, so a failure during connection is reported as
            // ERROR_CONNECTION_FAILED.
            setConnectionStatus(Tucky.CONNECTION_STATUS_CONNECTING);

            context.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            // autoConnect false makes a direct connection attempt; all results arrive in
            // gattCallback.
            gatt = device.connectGatt(context, false, gattCallback);

            // Listening for the device bonding
            context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        } else {
            callback.onError(this, ERROR_BLE_ADAPTER_IS_DISABLED);
        }
    }


    /**
     * This only requests the disconnect; release and the DISCONNECTED status happen when
     * onConnectionStateChange reports it. It does nothing while already DISCONNECTED.
     */
    public void disconnect() {
        if (connectionStatus != CONNECTION_STATUS_DISCONNECTED) {
            gatt.disconnect();
        }
    }


    public String getAddress() {
        return deviceAddress;
    }


    public int getConnectionStatus() {
        return connectionStatus;
    }


    @Override
    public String toString() {
        return "Tucky: " + deviceAddress;
    }
}
