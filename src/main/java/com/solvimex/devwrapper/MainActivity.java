/*
 * Hosts a WebView whose page drives device work through this activity: the page calls the
 * annotated bridge methods, which forward to a Manager built by initIot, and the Manager reports
 * back through the MainInterface callbacks, which callPage turns into script calls. initIot must
 * run before discover, stopDiscover, connect, measure or disconnect, since manager stays null
 * until then. onCreate also registers a receiver tied to the WebView and schedules a repeating
 * alarm that fires it; onDestroy unregisters it. addNotification stores each notification and
 * schedules an alarm per notification number.
 */
package com.solvimex.devwrapper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import com.myapp.iot.DeviceScale;
import com.myapp.iot.MainInterface;
import com.myapp.iot.Manager;
import com.myapp.iot.ManufacturerManager;
import com.solvimex.devwrapper.fragments.MobileVisionFragment;
import com.solvimex.devwrapper.receivers.AddNotifificationReceiver;
import com.solvimex.devwrapper.receivers.BackgroundTaskReceiver;
import com.solvimex.devwrapper.utils.PermissionUtils;
import com.solvimex.devwrapper.utils.ScanCode;
import com.solvimex.devwrapper.utils.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the web app and is its JavaScript interface; callbacks go back to the page function of
 * the same name.
 */
public class MainActivity extends AppCompatActivity implements MobileVisionFragment.OnFragmentInteractionListener, MainInterface {
    /**
     * Also handed to BackgroundTaskReceiver, so alarm broadcasts reach the same page.
     */
    protected WebView webView;
    private BackgroundTaskReceiver backgroundTaskReceiver;
    /**
     * Null until the page calls initIot; each bridge method that uses it needs that call first.
     */
    private Manager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        // WebView invokes the annotated methods on a background thread, not the UI thread, which
        // is why scanCode and callPage post their work with runOnUiThread.
        webView.addJavascriptInterface(this, WebView.JAVASCRIPT_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(getString(R.string.start_url));

        // Registered on the activity, so it only hears BG_ACTION broadcasts while the activity
        // lives; onDestroy undoes this.
        backgroundTaskReceiver = new BackgroundTaskReceiver(webView);
        registerReceiver(backgroundTaskReceiver, new IntentFilter(BackgroundTaskReceiver.BG_ACTION));
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time the
        // activity is created, so AlarmManager replaces the earlier repeating alarm instead of
        // adding one. The first firing is one DEFAULT_INTERVAL from now.
        PendingIntent backgroundTask = PendingIntent.getBroadcast(this, 0, new Intent(BackgroundTaskReceiver.BG_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + BackgroundTaskReceiver.DEFAULT_INTERVAL, BackgroundTaskReceiver.DEFAULT_INTERVAL, backgroundTask);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(backgroundTaskReceiver);
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {}

    @JavascriptInterface
    public void initIot(String userName, String clientId, String clientSecret) throws JSONException {
        manager = new Manager(getApplicationContext(), userName, clientId, clientSecret);
        // Routes the Manager's scan, connect and measure results to the callbacks below.
        manager.asyncMainListener = this;
    }

    /**
     * typesJson is an array of ManufacturerManager.DevicesType names.
     */
    @JavascriptInterface
    public void discover(String typesJson) throws JSONException {
        // The request is only started; discovery goes on at once without waiting for the user's
        // answer.
        askPermission(Manifest.permission.ACCESS_FINE_LOCATION, PermissionUtils.REQUEST_ACCESS_FINE_LOCATION);
        JSONArray names = new JSONArray(typesJson);
        ManufacturerManager.DevicesType[] types = new ManufacturerManager.DevicesType[names.length()];
        for (int i = 0; i < types.length; i++)
            types[i] = ManufacturerManager.DevicesType.valueOf(names.getString(i));
        manager.discover(types);
    }

    @JavascriptInterface
    public void stopDiscover() {
        manager.stopDiscover();
    }

    @JavascriptInterface
    public void connect(String id) throws JSONException {
        manager.connect(id);
    }

    @JavascriptInterface
    public void measure(String id, String json) throws JSONException {
        manager.measure(id, json);
    }

    @JavascriptInterface
    public void disconnect(String id) throws JSONException {
        manager.disconnect(id);
    }

    @JavascriptInterface
    public void setWeightUnit(String unit) {
        DeviceScale.setWeightUnit(unit);
    }

    @JavascriptInterface
    public void scanCode(final String type) {
        askPermission(Manifest.permission.CAMERA, PermissionUtils.REQUEST_CAMERA);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fragment transactions must run on the UI thread, hence the post.
                ScanCode.scan(getSupportFragmentManager(), type, new ScanCode.ScanCodeListener() {
                    @Override
                    public void onScan(String[] s) {
                        // All scanned values go as one array argument, e.g.
                        // onScan(["abc","def"]);.
                        callPage("onScan", new JSONArray(Arrays.asList(s)));
                    }
                });
            }
        });
    }

    /**
     * Keys nb, title, message, stopDate, action and showInApp go to AddNotifificationReceiver;
     * date (epoch seconds) is the first showing and interval (seconds, 0 for once) the repeat.
     */
    @JavascriptInterface
    public void addNotification(String json) throws JSONException {
        JSONObject notification = new JSONObject(json);
        int nb = notification.getInt("nb");
        // Keyed by nb, so adding a notification with an existing number overwrites the stored
        // JSON.
        getSharedPreferences(getString(R.string.storage_notification), MODE_PRIVATE).edit().putString(String.valueOf(nb), json).apply();
        Intent intent = new Intent(this, AddNotifificationReceiver.class)
                .putExtra("nb", nb)
                .putExtra("title", notification.optString("title"))
                .putExtra("message", notification.optString("message"))
                .putExtra("stopDate", notification.optString("stopDate"))
                .putExtra("action", notification.optString("action"))
                .putExtra("showInApp", notification.optBoolean("showInApp", true));
        // nb is also the request code: each number gets its own PendingIntent, and reusing a
        // number updates the earlier one's extras, so its alarm is replaced.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, nb, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Seconds become milliseconds: interval 3600 gives 3,600,000. A missing date gives 0, a
        // time in the past, which AlarmManager delivers right away.
        long date = notification.optLong("date") * 1000L, interval = notification.optLong("interval") * 1000L;
        // A missing, zero or negative interval schedules a single showing.
        if (interval > 0) alarm.setRepeating(AlarmManager.RTC_WAKEUP, date, interval, pIntent);
        else alarm.set(AlarmManager.RTC_WAKEUP, date, pIntent);
    }

    @Override
    public void DataScanCallBack(JSONArray data) {
        callPage("DataScanCallBack", data);
    }

    @Override
    public void DataConnectCallBack(JSONObject data) {
        callPage("DataConnectCallBack", data);
    }

    @Override
    public void DataMeasureCallBack(JSONObject data, JSONObject error) {
        callPage("DataMeasureCallBack", data, error);
    }

    private void askPermission(String permission, int requestCode) {
        if (!new PermissionUtils(this).isAuthorized(permission))
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * The arguments are written as JSON now, and the call is evaluated on the UI thread.
     */
    private void callPage(String function, Object... args) {
        // TextUtils.join uses each argument's toString, so JSON objects and arrays appear as JSON
        // text and a null argument as null; data {"a":1} with a null error gives
        // DataMeasureCallBack({"a":1},null);.
        final String script = function + "(" + TextUtils.join(",", args) + ");";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript must be called on the UI thread; the callback is null because
                // the page's return value is not used.
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
