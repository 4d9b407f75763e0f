/*
 * Drives a BLE thermometer through the page under Robolectric: scanning, a GATT link with
 * simulated services, the setup writes after bonding, and temperatures decoded from characteristic
 * bytes. Setup enables the adapter shadow; link discovers, scans the device in by name, connects
 * and registers the services before simulating the connection. Values are injected through the
 * GATT callback, and the resulting script calls are read from the WebView after idling the main
 * looper. Failure tests check the errorID the page gets and that receivers and the GATT are
 * released.
 */
package com.myapp.iot.tucky;

import static android.bluetooth.BluetoothDevice.*;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.cysator.androidwrapper.MainActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermometerTest {
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * The descriptor the app writes to turn on notifications or indications; each test
     * characteristic carries one.
     */
    static final UUID CCCD = u("2902");
    MainActivity act;
    WebView web;
    BluetoothAdapter adapter;
    BluetoothDevice dev;
    BluetoothGattCharacteristic battery, temp, config;

    static UUID u(String s) {
        // Four hex digits are a 16-bit short form placed into the Bluetooth base UUID; longer
        // strings are taken as full UUIDs.
        return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s);
    }

    @Before
    public void setUp() throws Exception {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        act.initIot("user", "id", "secret");
        dev = adapter.getRemoteDevice(ADDR);
    }

    String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    Object page(String fn) throws Exception {
        String s = js();
        assertTrue(s, s != null && s.startsWith(fn + "("));
        // Reads only the first value after "fn(", so any further arguments are ignored.
        return new JSONTokener(s.substring(fn.length() + 1)).nextValue();
    }

    ScanCallback scanned(BluetoothDevice d, String name) {
        // Uses the first scan callback the app registered, so discover must have started a scan.
        ScanCallback cb = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        shadowOf(d).setName(name);
        cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, null, -60, 0));
        return cb;
    }

    BluetoothGattCharacteristic service(BluetoothGatt g, String svc, String ch) {
        BluetoothGattService s = new BluetoothGattService(u(svc), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write, notify and indicate together, so the app can write to the characteristic and
        // enable either kind of update on it.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u(ch), PROPERTY_WRITE | PROPERTY_NOTIFY | PROPERTY_INDICATE, PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, PERMISSION_WRITE));
        s.addCharacteristic(c);
        shadowOf(g).addDiscoverableService(s);
        return c;
    }

    /** Scans the thermometer in, connects and lets the device answer with its services. */
    BluetoothGatt link() throws Exception {
        act.discover("[\"DISCOVERY_TEMPERATURE\"]");
        scanned(dev, "Tucky T1");
        act.connect(ADDR);
        // Exactly one GATT link is expected per connect.
        assertEquals(1, shadowOf(dev).getBluetoothGatts().size());
        BluetoothGatt g = shadowOf(dev).getBluetoothGatts().get(0);
        // Services are registered before the connection change so they are in place when the app
        // reacts to it.
        battery = service(g, "180F", "2A19");
        temp = service(g, "1809", "2A1C");
        config = service(g, "C67B1970-5A63-41D4-9F35-F5218E4C6C83", "1972");
        service(g, "1b561960-df3c-4d2a-b319-8f26bee36772", "1961");
        service(g, "e68f1980-8e6d-4254-9650-a4c165f927c8", "1981");
        service(g, "1805", "2a2b");
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return g;
    }

    void send(BluetoothGatt g, BluetoothGattCharacteristic c, int... b) {
        byte[] v = new byte[b.length];
        // Each int keeps only its low 8 bits, so values such as 0xE8 and 0xFE fit a signed byte.
        for (int i = 0; i < b.length; i++) v[i] = (byte) b[i];
        c.setValue(v);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, v);
    }

    void reading(BluetoothGatt g, int flags, int lo, int mid, int hi, int exp, int colour) {
        // Layout: flags, a 24-bit little-endian mantissa, a signed exponent byte, seven fixed
        // bytes, then the colour byte last.
        send(g, temp, flags, lo, mid, hi, exp, 0xE8, 0x07, 5, 17, 10, 30, 0, colour);
    }

    double temperature() throws Exception {
        return ((JSONObject) page("DataMeasureCallBack")).getDouble("temperature");
    }

    @Test
    public void pageScansConnectsAndReadsTucky() throws Exception {
        act.discover("[\"DISCOVERY_TEMPERATURE\"]");
        // A device whose name does not match is ignored: no script is evaluated.
        ScanCallback cb = scanned(adapter.getRemoteDevice("00:11:22:33:44:66"), "Band");
        assertNull(js());
        scanned(dev, "Tucky T1");
        // A second result for the same device leaves the list at one entry.
        scanned(dev, "Tucky T1");
        JSONArray list = (JSONArray) page("DataScanCallBack");
        assertEquals(1, list.length());
        assertEquals(ADDR, list.getJSONObject(0).getString("id"));
        assertEquals("Temperature", list.getJSONObject(0).getString("type"));

        shadowOf(dev).setBondState(BOND_BONDED);
        BluetoothGatt g = link();
        // The scan is stopped once the connection is made.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(cb));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, battery.getDescriptor(CCCD).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, temp.getDescriptor(CCCD).getValue());
        // config receives these two bytes and the latest write has 10 bytes, as asserted.
        assertArrayEquals(new byte[]{0x00, 0x0F}, config.getValue());
        assertEquals(10, shadowOf(g).getLatestWrittenBytes().length);

        send(g, battery, 80);
        JSONObject c = (JSONObject) page("DataConnectCallBack");
        assertEquals(ADDR, c.getString("id"));
        assertTrue(c.getBoolean("res"));
        // The first battery value completes the connection report, here with errorID 12.
        assertEquals(12, c.getInt("errorID"));

        // Mantissa 0x0E6E is 3694 and exponent 0xFE is -2, so 3694 × 10^-2 = 36.94 °C.
        reading(g, 0, 0x6E, 0x0E, 0, 0xFE, 1);
        // The second argument of a reading is a success status.
        assertTrue(js().endsWith(",{\"res\":true});"));
        JSONObject m = (JSONObject) page("DataMeasureCallBack");
        assertEquals(ADDR, m.getString("id"));
        // Compared with the float 36.94 widened to double at zero tolerance, so the value must
        // come from float arithmetic.
        assertEquals((double) 36.94f, m.getDouble("temperature"), 0);
    }

    @Test
    public void unbondedThermometerIsSetUpOnceBonded() throws Exception {
        shadowOf(dev).setBondState(BOND_NONE);
        shadowOf(dev).setCreatedBond(true);
        BluetoothGatt g = link();
        // No setup write happens before the bond exists.
        assertNull(shadowOf(g).getLatestWrittenBytes());
        act.sendBroadcast(new Intent(ACTION_BOND_STATE_CHANGED)
                .putExtra(EXTRA_DEVICE, dev)
                .putExtra(EXTRA_BOND_STATE, BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        // The bonded broadcast triggers the same setup writes an already bonded device gets at
        // connect.
        assertEquals(10, shadowOf(g).getLatestWrittenBytes().length);
        send(g, battery, 80);
        assertEquals(12, ((JSONObject) page("DataConnectCallBack")).getInt("errorID"));
    }

    @Test
    public void connectFailuresReachThePage() throws Exception {
        act.discover("[\"DISCOVERY_TEMPERATURE\"]");
        scanned(dev, "Tucky T1");
        // Switched off after the scan, so the connect below fails at once.
        shadowOf(adapter).setEnabled(false);
        act.connect(ADDR);
        JSONObject c = (JSONObject) page("DataConnectCallBack");
        assertFalse(c.getBoolean("res"));
        // Bluetooth off gives errorID 1, and no GATT is opened.
        assertEquals(1, c.getInt("errorID"));
        assertTrue(shadowOf(dev).getBluetoothGatts().isEmpty());
        assertFalse("the stopped scan listens no more", registered(BluetoothAdapter.ACTION_STATE_CHANGED));

        shadowOf(adapter).setEnabled(true);
        act.connect(ADDR);
        // A non-success status with a disconnected state gives errorID 2, and the GATT is closed.
        shadowOf(dev).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        c = (JSONObject) page("DataConnectCallBack");
        assertFalse(c.getBoolean("res"));
        assertEquals(2, c.getInt("errorID"));
        assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
        assertFalse(registered(BluetoothAdapter.ACTION_STATE_CHANGED) || registered(ACTION_BOND_STATE_CHANGED));
    }

    boolean registered(String action) {
        // True when any receiver registered with the application would receive this action.
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action));
    }

    @Test
    public void readingRules() throws Exception {
        shadowOf(dev).setBondState(BOND_BONDED);
        BluetoothGatt g = link();
        reading(g, 0, 0x94, 0x11, 0, 0xFE, 1); // 45.00 °C, green
        // At 45.00 °C, colour 1 is reported as 0.
        assertEquals(0, temperature(), 0);
        reading(g, 0, 0x94, 0x11, 0, 0xFE, 0); // no known colour: kept
        assertEquals(45, temperature(), 1e-4);
        reading(g, 1, 0xDA, 0x03, 0, 0xFF, 1); // 98.6 °F
        // Flag bit 0 marks Fahrenheit: 0x03DA is 986, times 10^-1 is 98.6 °F, and (98.6 − 32) ×
        // 5/9 = 37 °C.
        assertEquals(37, temperature(), 1e-4);
        reading(g, 0, 0, 0, 0x40, 0xFB, 1); // 4194304 x 10^-5: positive, bit 23 is the sign
        // 0x40 in the top byte sets bit 22, not 23, so the mantissa stays positive; exponent 0xFB
        // is -5.
        assertEquals(41.94304, temperature(), 1e-4);
    }
}
