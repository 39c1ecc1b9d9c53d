/*
 * Checks the keep-alive chain. A boot broadcast must start MyService and enqueue the unique work
 * "StartMyServiceViaWorker" only once across boots. Each period of that work must start the
 * service only while MyService.isServiceRunning is false. The test WorkManager runs work
 * synchronously, so each period's effect can be asserted right after it is triggered.
 */
package com.norvono.visualBroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // The flag is static and outlives each test in the same process, so it is reset here.
        MyService.isServiceRunning = false;
    }

    private List<WorkInfo> watchdog() throws Exception {
        // Blocks on the future; under the test WorkManager it is already complete.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("StartMyServiceViaWorker").get();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued delivery, so the boot receiver has acted before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedService() {
        Intent next = shadowOf(app).getNextStartedService();
        // Consumes one queued start, so two calls in a row see two different starts, and null
        // means none is left.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void bootStartsServiceAndWatchdogOnce() throws Exception {
        boot();
        assertEquals(MyService.class.getName(), nextStartedService());
        UUID first = watchdog().get(0).getId();

        // A second boot must keep the first work, not replace or add one; hence one entry with the
        // same id.
        boot();
        assertEquals(1, watchdog().size());
        assertEquals(first, watchdog().get(0).getId());
    }

    @Test
    public void watchdogRunStartsServiceUnlessRunning() throws Exception {
        MyService.isServiceRunning = true;
        boot();
        // With the flag set, boot starts nothing but still enqueues the watchdog read next.
        assertNull(nextStartedService());
        UUID id = watchdog().get(0).getId();

        MyService.isServiceRunning = false;
        // Marks the period as elapsed, which runs MyWorker once right away under the test driver.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        assertEquals(MyService.class.getName(), nextStartedService());

        MyService.isServiceRunning = true;
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        assertNull(nextStartedService());
    }
}
