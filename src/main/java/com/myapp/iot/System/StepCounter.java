/*
 * Presents the phone's step-counter sensor as a device of the System provider and answers
 * measurement queries from stored Step records. connect marks the device connected, broadcasts the
 * restart action declared by StepCounterService, and reports the connection through
 * SystemProvider. disconnect only changes state and reports it. measure sends the step sum for a
 * time window right away. When the window ends in the future, it also keeps a Realm change
 * listener that resends the sum after each database change until the device disconnects or the
 * window has ended.
 */
package com.myapp.iot.System;

import android.content.Context;
import android.content.Intent;

import com.myapp.iot.DeviceStepCounter;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StepCounter extends DeviceStepCounter {
    private static final String TAG = "StepCounter";

    // Singleton instantiation
    private static StepCounter ourInstance = new StepCounter();

    public static StepCounter getInstance() {
        return ourInstance;
    }

    private Context context = null;

    /**
     * Reads its context from SystemProvider. The static instance is built when this class first
     * loads, so SystemProvider.init must have run before then.
     */
    public StepCounter() {
        uniqueIdentifier = "SYSTEM_DEVICE_STEP_COUNTER";
        context = SystemProvider.getInstance().getContext();

        Realm.init(context.getApplicationContext());
    }

    @Override
    public JSONObject formattedMeasure(String value) throws JSONException {
        return null;
    }

    @Override
    public void connect() {
        setState(DEVICE_STATE_CONNECTED);

        Intent broadcastIntent = new Intent(StepCounterService.ACTION);
        context.sendBroadcast(broadcastIntent);

        SystemProvider.getInstance().connectTo(this);
    }

    @Override
    public void disconnect() {
        setState(DEVICE_STATE_DISCONNECTED);

        SystemProvider.getInstance().disconnectFrom(this);
    }

    @Override
    public void measure(JSONObject params) {
        // With no params the window covers every record, and a "to" of 0 also means no upper
        // bound. For example, {"from":1000} queries from 1000 up to Long.MAX_VALUE.
        long from = 0, to = Long.MAX_VALUE;

        if (params != null) {
            if (params.has("from")) from = params.optLong("from");
            if (params.has("to")) {
                to = params.optLong("to");
                if(to == 0) to = Long.MAX_VALUE;
            }
        }

        // notify the current results
        try {
            SystemProvider.getInstance().notifyResult(getResults(from, to));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If query is in the future, add a listener to notify for future data
        if(to > new Date().getTime()) {
            // These copies are final so the anonymous listener can capture them.
            final long finalFrom = from;
            final long finalTo = to;
            // The listener holds this instance open until it removes itself.
            Realm realm = Realm.getDefaultInstance();
            realm.addChangeListener(new RealmChangeListener<Realm>() {
                @Override
                public void onChange(Realm realm) {
                    try {
                        SystemProvider.getInstance().notifyResult(getResults(finalFrom, finalTo));

                        // Each change re-queries the whole window. The exit condition is checked
                        // only when a change arrives: once the device is no longer connected or
                        // the window end has passed, the listener removes itself and closes the
                        // Realm it was registered on.
                        if (state != DEVICE_STATE_CONNECTED || finalTo < new Date().getTime()) {
                            realm.removeChangeListener(this);
                            realm.close();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sums deltastep over records whose timestamp lies in [from, to], both ends inclusive, and
     * reports the first and last matching timestamps in ascending order. Returns null when nothing
     * matches or formatting throws, and notifyResult then sends nothing.
     */
    public JSONObject getResults(long from, long to) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Step> results = realm.where(Step.class)
                .greaterThanOrEqualTo("timestamp", from)
                .lessThanOrEqualTo("timestamp", to)
                .findAllSorted("timestamp", Sort.ASCENDING);

        if(!results.isEmpty()) {
            long tsFrom = results.first().getTimestamp();
            long tsTo = results.last().getTimestamp();
            long delta = results.sum("deltastep").longValue();
            // The first and last timestamps and the sum are read before close, since Realm results
            // cannot be used after their Realm is closed.
            realm.close();

            try {
                return formattedMeasure(new JSONObject(), delta, tsFrom, tsTo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            realm.close();
        }
        return null;
    }
}
