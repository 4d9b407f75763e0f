// Stand-in for the iHealth SDK (not served by any registry). It speaks for the devices and the
// vendor's sign-in, which whoever runs the app here plays through fromDevices; it keeps what the
// app asked in `asked` and what each control was asked in that control.
package com.ihealth.communication.manager;

import android.content.Context;

import com.ihealth.communication.control.Bg5Control;
import com.ihealth.communication.control.Bp7Control;
import com.ihealth.communication.control.Bp7sControl;
import com.ihealth.communication.control.DeviceControl;
import com.ihealth.communication.control.Hs4sControl;
import com.ihealth.communication.control.Po3Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class iHealthDevicesManager {
    private static final iHealthDevicesManager instance = new iHealthDevicesManager();

    private final List<iHealthDevicesCallback> callbacks = new ArrayList<>();
    private final Map<Integer, Set<String>> filters = new HashMap<>();
    private final Map<String, DeviceControl> controls = new HashMap<>();
    public final List<String> asked = new ArrayList<>();

    public static iHealthDevicesManager getInstance() {
        return instance;
    }

    public void init(Context context) {}

    public synchronized int registerClientCallback(iHealthDevicesCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
        return callbacks.indexOf(callback);
    }

    public synchronized void addCallbackFilterForDeviceType(int callbackId, String... deviceTypes) {
        if (!filters.containsKey(callbackId)) filters.put(callbackId, new HashSet<String>());
        filters.get(callbackId).addAll(Arrays.asList(deviceTypes));
    }

    /**
     * The device side: hands an event of a device of deviceType to each callback whose filter
     * holds that type; an event of no device (user status, scan finished) goes to every callback.
     */
    public void fromDevices(String deviceType, Consumer<iHealthDevicesCallback> event) {
        List<iHealthDevicesCallback> hearing = new ArrayList<>();
        synchronized (this) {
            for (int id = 0; id < callbacks.size(); id++)
                if (deviceType == null || (filters.containsKey(id) && filters.get(id).contains(deviceType)))
                    hearing.add(callbacks.get(id));
        }
        for (iHealthDevicesCallback callback : hearing) event.accept(callback);
    }

    public synchronized void sdkUserInAuthor(Context context, String userName, String clientId, String clientSecret, int callbackId) {
        asked.add("sdkUserInAuthor " + userName);
    }

    public synchronized void startDiscovery(long type) {
        asked.add("startDiscovery " + type);
    }

    public synchronized void stopDiscovery() {
        asked.add("stopDiscovery");
    }

    public synchronized boolean connectDevice(String userName, String mac, String type) {
        asked.add("connectDevice " + mac + " " + type);
        return true;
    }

    public synchronized void disconnectDevice(String mac, String type) {
        asked.add("disconnectDevice " + mac + " " + type);
    }

    private synchronized <C extends DeviceControl> C control(String mac, Class<C> type) {
        String key = type.getSimpleName() + " " + mac;
        try {
            if (!controls.containsKey(key)) controls.put(key, type.getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return type.cast(controls.get(key));
    }

    public Bp7Control getBp7Control(String mac) {
        return control(mac, Bp7Control.class);
    }

    public Bp7sControl getBp7sControl(String mac) {
        return control(mac, Bp7sControl.class);
    }

    public Hs4sControl getHs4sControl(String mac) {
        return control(mac, Hs4sControl.class);
    }

    public Po3Control getPo3Control(String mac) {
        return control(mac, Po3Control.class);
    }

    public Bg5Control getBg5Control(String mac) {
        return control(mac, Bg5Control.class);
    }
}
