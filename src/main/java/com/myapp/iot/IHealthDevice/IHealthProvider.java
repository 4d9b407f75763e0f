/*
 * Singleton bridge between the app's manufacturer layer and the iHealth SDK. initIhealth stores
 * the context, user and listener, registers one SDK callback restricted to five device type names,
 * and starts user authorization. The callback turns scan results into device objects by type name,
 * forwards connection changes and notifications to those devices through the listener, and tracks
 * the user status. discover is deferred while that status is 0 and replayed by onUserStatus once
 * it becomes 1 to 4. discover, stopDiscover and that replay share the provider's lock.
 */
package com.myapp.iot.IHealthDevice;

import android.content.Context;
import android.util.Log;

import com.ihealth.communication.manager.iHealthDevicesCallback;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.myapp.iot.Device;
import com.myapp.iot.ManufacturerInterface;
import com.myapp.iot.ManufacturerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IHealthProvider extends ManufacturerManager {


    protected String clientId, clientSecret ;
    protected String userName;
    public Context context;
    protected int callbackId;
    private ManufacturerInterface asyncTaskListener;
    private iHealthDevicesCallback iHealthDevicesCallback;
    private final String TAG = "IHealthManager";
    private int userStatus = 0;
    private boolean startDiscover = false;
    private ManufacturerManager.DevicesType[] discoverArgs;

    /**
     * Created eagerly when the class loads, so the constructor only builds the callback; nothing
     * reaches the SDK until initIhealth is called.
     */
    private static IHealthProvider ourInstance = new IHealthProvider();

    public static IHealthProvider getInstance() {
        return ourInstance;
    }

    private IHealthProvider() {

        iHealthDevicesCallback = new iHealthDevicesCallback() {
            @Override
            public void onScanDevice(String mac, String deviceType, int rssi) {

                Log.d(TAG, mac + " " + deviceType);

                Device device = null;
                // The strings match the type filter registered in initIhealth. Any other type
                // leaves device null, and that null is still handed to ScannedDevices.
                switch (deviceType) {
                    case "BP7" :
                        device = new BpDevice(mac);
                        break;
                    case "BP7S" :
                        device = new BP7SDevice(mac);
                        break;
                    case "HS4S" :
                        device = new HS4SDevice(mac);
                        break;
                    case "PO3" :
                        device = new PO3Device(mac);
                        break;
                    case "BG5" :
                        device = new BG5Device(mac);
                        break;
                }
                try {

                    asyncTaskListener.ScannedDevices(device);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {

                Log.d(TAG, "connection state" + " -> mac:" + mac + "-deviceType:" + deviceType + "-status:" + status + "-error:" + errorID);

                try {
                    // Relies on the listener already holding a device for this MAC; if the lookup
                    // or setState throws, the catch below logs it and nothing is reported.
                    Device device = asyncTaskListener.retreiveDevice( mac );
                    device.setState( status );
                    // Intermediate states update the device but are not reported. Only other
                    // states reach the listener, with res true just for DEVICE_STATE_CONNECTED.
                    if( status == Device.DEVICE_STATE_CONNECTING || status == Device.DEVICE_STATE_RECONNECTING ) {
                        return;
                    }

                    asyncTaskListener.ConnectedDevices( new JSONObject().put( "id", device.uniqueIdentifier )
                                                                    .put( "type", device.getType() )
                                                                    .put( "res", status == Device.DEVICE_STATE_CONNECTED )
                                                                    .put( "errorID", errorID ) );

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                Log.d(TAG, "notify" + " -> mac:" + mac + "--type:" + deviceType + "--action:" + action + "--message:" + message);

                try {
                    Device device = asyncTaskListener.retreiveDevice( mac );
                    // Each device class decides whether a message is a result. A null return, such
                    // as a repeated oximeter reading or an angle notice, means nothing is
                    // forwarded.
                    JSONObject measure = device.formattedMeasure( message );
                    if( measure != null ) {
                        asyncTaskListener.NotifyDevice( measure );
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUserStatus(String username, int userStatus) {
                // The provider's lock, which discover and stopDiscover also take, so that a
                // request that discover stores while the status is 0 is never missed here.
                synchronized (IHealthProvider.this) {

                    int previous = IHealthProvider.this.userStatus;
                    Log.d(TAG, "username:" + username + " - userstatus:" + userStatus);
                    IHealthProvider.this.userStatus = userStatus;
                    // Replays a stored request only on the step out of status 0 into 1 to 4.
                    // Example: discover(DISCOVERY_BP) while the status is 0 stores the args; a
                    // later status of 2 calls discover again, which now sees 2 and starts
                    // discovery for both BP values. Java monitors are reentrant, so the
                    // synchronized discover can be called while this lock is held.
                    if( previous == 0 && userStatus < 5 && userStatus > 0 && startDiscover ) {

                        if( discoverArgs != null && discoverArgs.length > 0 ) {
                            Log.d(TAG, "user authorized, start discover");
                            discover( discoverArgs );
                        }
                    }
                }
            }

            @Override
            public void onScanFinish() {
                Log.d(TAG, "scan finish");
            }


        };

    }


    public void initIhealth(Context context, ManufacturerInterface asyncTaskListener, String username, String clientId, String clientSecret) {

        this.context = context;
        this.userName = username;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.asyncTaskListener = asyncTaskListener;

        // The SDK is initialized before the callback is registered. Registration must come before
        // the filter and authorization calls, because both take the returned callbackId.
        iHealthDevicesManager.getInstance().init(this.context);

        Log.d(TAG, "Callback id : " + callbackId);
        // register Callback
        callbackId = iHealthDevicesManager.getInstance().registerClientCallback(iHealthDevicesCallback);
        // add filter，here you can choose what specific device you want to discover

        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(callbackId,
                "BP7",
                "BP7S",
                "HS4S",
                "PO3",
                "BG5"
        );

        iHealthDevicesManager.getInstance().sdkUserInAuthor( context, username, clientId, clientSecret, callbackId );

    }

    @Override
    public synchronized void discover( DevicesType... type ) {

        Log.d(TAG, "discover, authorized status : " + this.userStatus);
        // Status 0 means authorization has not reported yet, so the request is stored instead; a
        // later call overwrites the types stored earlier.
        if( this.userStatus == 0 ) {
            startDiscover = true;
            discoverArgs = type;
        }
        else {
            for( DevicesType dv : type ) {
                // Each category can expand to several SDK discovery values, and discovery is
                // started once per value.
                long[] ihtypes = iHealthType( dv );
                Log.d( TAG, "type to discover : " + dv );
                for( long ih_type : ihtypes ) {
                    iHealthDevicesManager.getInstance().startDiscovery( ih_type );
                }
            }
        }

    }

    @Override
    public boolean connectTo( String deviceId, String name, String type ) {
        // Uses the userName set in initIhealth; the SDK's boolean result is returned as is.
        if( iHealthDevicesManager.getInstance().connectDevice( this.userName, deviceId, type ) ) {
            Log.d( TAG, "name : " + name + " " + deviceId );
            return true;
        }
        return false;
    }

    @Override
    public void startAction() {

    }

    public void disconnectDevice( String mac, String type ) {
        iHealthDevicesManager.getInstance().disconnectDevice(mac, type);
    }

    @Override
    public synchronized void stopDiscover() {
        // Clearing the flag also cancels a deferred request, so onUserStatus will not start it
        // later.
        startDiscover = false;
        iHealthDevicesManager.getInstance().stopDiscovery();
    }

    // maps a generic device category to the iHealth SDK discovery flags
    private long[] iHealthType( ManufacturerManager.DevicesType device ) {

        // Starts empty, so a category without a case starts no discovery at all.
        long[] type = new long[0];

        switch( device ){
            case DISCOVERY_BP :
                type = new long[] { 67108864L, 16777216L };
                break;
            case DISCOVERY_SCALE :
                type = new long[] { 268435456L };
                break;
            case DISCOVERY_PO :
                type = new long[] { 8L };
                break;
            case DISCOVERY_BG :
                type = new long[] { 4294967296L };
                break;
        }
        return type;
    }

}
