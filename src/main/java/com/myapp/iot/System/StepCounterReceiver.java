package com.myapp.iot.System;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts StepCounterService on StepCounterService.ACTION and after a boot, when the sensor's
 * counter has started again from zero.
 */
public class StepCounterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, StepCounterService.class);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            service.putExtra(StepCounterService.EXTRA_HASREBOOT, true);
        context.startService(service);
    }
}
