/*
 * Broadcast receiver that shows a notification described by intent extras: title, message, id nb,
 * an optional stop time and flags. While no stop time is set, or it lies in the future, each
 * broadcast posts the notification. Once the stop time has passed, the receiver instead cancels
 * the alarm registered under request code nb and removes nb's entry from the notification
 * preferences, so the alarm stops firing.
 */
package com.solvimex.devwrapper.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvimex.devwrapper.R;

public class AddNotifificationReceiver extends BroadcastReceiver {
    public final static String ACTION = "com.codepath.example.servicesdemo.alarm";
    private static String LOG_LABEL = "AddNotifification";
    /**
     * Filled from the extras on each onReceive, then read by showNotif and killReceiver.
     */
    private String title, message, stopDate = "", action = "";
    private int nb;
    private boolean showInApp = true;

    public AddNotifificationReceiver(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

            this.title = intent.getStringExtra("title");
            this.message = intent.getStringExtra("message");
            this.stopDate = intent.getStringExtra("stopDate");
            this.action = intent.getStringExtra("action");
            // nb serves as both the notification id and the alarm request code; it falls back to
            // 123 when the extra is absent.
            this.nb = intent.getIntExtra("nb", 123);
            this.showInApp = intent.getBooleanExtra("showInApp", true);
            Log.d(LOG_LABEL, title +" "+ message +" "+ stopDate+" "+action);
            if(stopDate == null || stopDate.isEmpty()){
                showNotif(context);
            } else {
                // stopDate holds epoch seconds and is scaled to milliseconds, so "1500" becomes
                // 1500000 ms; a non-numeric value throws NumberFormatException.
                if(System.currentTimeMillis() < (Long.parseLong(stopDate)* 1000L)) {
                    showNotif(context);
                } else {
                    killReceiver(context);
                }
            }
    }

    private void showNotif(Context context) {
        Context app_context = context.getApplicationContext();
        String package_name = app_context.getPackageName();
        // Tapping the notification opens the app's launcher activity; CLEAR_TOP closes activities
        // above an existing instance instead of stacking a new one.
        Intent app_intent = app_context.getPackageManager().getLaunchIntentForPackage(package_name);
        app_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one pending
        // intent, which is updated in place.
        PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 0, app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d(LOG_LABEL, "Launch intent class : "+app_intent.getComponent().getClassName());
        Bitmap icon = BitmapFactory.decodeResource(app_context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(icon)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(intent);
        NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same nb replaces the earlier notification rather than adding
        // another.
        mNotificationManager.notify(nb, mBuilder.build());
    }

    private void killReceiver(Context context){
        //reading apps preferences for notifications
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.storage_notification), Context.MODE_PRIVATE);
        String value = settings.getString(String.valueOf(nb), null);
        // Cancels only while the preferences still record this id, so a later expired broadcast
        // finds no entry and does nothing.
        if(value != null) {
            // The pending intent must match the one used for scheduling (same component and
            // request code nb) for AlarmManager.cancel to find it.
            Intent notificationIntent = new Intent(context, AddNotifificationReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, nb, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pIntent);
            settings.edit().remove(String.valueOf(nb)).apply();
        }
    }
}
