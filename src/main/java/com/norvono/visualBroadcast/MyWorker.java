/*
 * Keeps MyService alive from WorkManager. Each run reads the static flag
 * MyService.isServiceRunning and, only when it is false, starts the service as a foreground
 * service from the application context. The run then reports success.
 */
package com.norvono.visualBroadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic watchdog scheduled by MainActivity and BootUpReceiver: each run starts MyService unless
 * it is running.
 */
public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork called, Service Running: " + MyService.isServiceRunning);
        // The flag is a plain static field that the service and tests write. The check is a
        // snapshot read without a lock, so a start racing with this run can still slip through.
        if (!MyService.isServiceRunning) {
            Context context = getApplicationContext();
            // A worker has no activity, so the application context is used. A service started this
            // way must call startForeground soon after, as the platform requires.
            ContextCompat.startForegroundService(context, new Intent(context, MyService.class));
        }
        return Result.success();
    }
}
