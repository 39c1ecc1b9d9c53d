/*
 * On any broadcast it receives, starts the foreground service unless that service's static flag
 * says it is running. It also schedules a uniquely named periodic worker every 16 minutes as a
 * second way to start it.
 */
package com.norvono.visualBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class BootUpReceiver extends BroadcastReceiver {
    private static final String TAG = "BootUpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        startService(context);
        startServiceViaWorker(context);
    }

    protected void startService(Context context) {
        Log.d(TAG, "startService called");
        Log.d(TAG, "Service Running: " +MyService.isServiceRunning);
        // This static flag is the only check, so a stale value would skip or repeat the start.
        if (!MyService.isServiceRunning) {
            Log.d(TAG, "starting service from MainActivity");
            ContextCompat.startForegroundService(context, new Intent(context, MyService.class));
        }
    }

    public void startServiceViaWorker(Context context) {
        Log.d(TAG, "startServiceViaWorker called");
        WorkManager workManager = WorkManager.getInstance(context);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MyWorker.class, 16, TimeUnit.MINUTES).build();
        // With KEEP, an already queued job under this name is left as is, so repeated boots
        // neither stack nor reset the schedule.
        workManager.enqueueUniquePeriodicWork("StartMyServiceViaWorker", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
