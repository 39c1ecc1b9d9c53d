/*
 * Feeds synthesized PCM into MyService's recognizer through a Robolectric AudioRecord source and
 * checks what the service does with each message. Hex "2345613" opens DiZhenActivity in the
 * foreground, and info type 0x03 carrying "2345610" wakes the screen and opens BaoLiActivity.
 * Other codes open nothing, and an alarm already on top of an app task is not opened again.
 * Destroying the service stops listening and restarts it. The capture thread reads microphone and
 * sets drained, while the test thread waits for drained and then idles the main looper. tearDown
 * stops any recognizer still running, so no capture thread outlives a test.
 */
package com.norvono.visualBroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Sample rate of the generated PCM; tone and gap lengths in message() are counted in its
     * samples.
     */
    private static final int RATE = 44100;

    private Application app;
    private ServiceController<MyService> controller;
    /** The microphone's PCM; once it is all read, the source pauses and reports drained. */
    private volatile ByteBuffer microphone = ByteBuffer.allocate(0);
    /**
     * Set on the capture thread and polled by the test thread, hence volatile.
     */
    private volatile boolean drained;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        MyService.isServiceRunning = false;
        // Every AudioRecord the service opens reads from the current microphone buffer through
        // this source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, microphone.remaining());
                // With nothing left, drained is reported and the thread sleeps 5 ms, so the
                // capture loop waits instead of spinning.
                if (n == 0) {
                    drained = true;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // With n of 0 this reads nothing and returns 0.
                microphone.get(data, offset, n);
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the capture thread so it stops reading a later test's buffer.
        // destroyStopsListeningAndRestartsService sets controller to null first, because its
        // recognizer is already null.
        if (controller != null) {
            controller.get().recognizer.stop();
        }
    }

    /**
     * PCM of a message as the decoder's protocol sends it: the start tone, each hex digit (freqs[18]
     * for a digit equal to the one before), the end tone; 120 ms a tone and 30 ms between, under
     * low noise.
     */
    private static ByteBuffer message(String hex) {
        // Every message opens with symbol 16, the start tone.
        List<Integer> symbols = new ArrayList<>(Collections.singletonList(16));
        for (char c : hex.toCharArray()) {
            int digit = Character.digit(c, 16);
            // A digit equal to the previous symbol becomes 18. For example, "111" gives 1, 18, 1,
            // since after 18 the next 1 no longer matches and is sent plainly.
            symbols.add(symbols.get(symbols.size() - 1) == digit ? 18 : digit);
        }
        symbols.add(17);
        // At 44100 Hz, a 120 ms tone is 5292 samples and a 30 ms gap is 1323.
        int tone = RATE * 120 / 1000, gap = RATE * 30 / 1000;
        // Two bytes per sample: a lead gap plus tone and gap per symbol. "2345613" has 9 symbols,
        // giving 2 * (1323 + 9 * 6615) = 121716 bytes. Little-endian puts the low byte first, as
        // the recognizer pairs them.
        ByteBuffer pcm = ByteBuffer.allocate(2 * (gap + symbols.size() * (tone + gap))).order(ByteOrder.LITTLE_ENDIAN);
        // A fixed seed makes the noise, and so each decode, the same on every run.
        Random noise = new Random(1);
        // A lead-in of pure noise before the start tone.
        for (int i = 0; i < gap; i++) {
            pcm.putShort((short) (noise.nextGaussian() * 100));
        }
        for (int symbol : symbols) {
            for (int i = 0; i < tone + gap; i++) {
                // Symbol s sounds at 17500 + 70 s Hz: the start tone 16 is 18620 Hz and the repeat
                // 18 is 18760 Hz. Its amplitude of 8000 stands far above noise with a deviation of
                // 100.
                double sound = i < tone ? 8000 * Math.sin(2 * Math.PI * (17500 + symbol * 70) * i / RATE) : 0;
                pcm.putShort((short) (sound + noise.nextGaussian() * 100));
            }
        }
        // Sets the limit to the written length and rewinds, so reads begin at the first sample.
        pcm.flip();
        return pcm;
    }

    /** Starts MyService as Android does, plays the message to the microphone and returns the activity it opened. */
    private Intent hear(ByteBuffer pcm) throws InterruptedException {
        microphone = pcm;
        // Goes through onCreate and onStartCommand with flags 0 and start id 1, as a platform
        // start would.
        controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Waits at most 1000 * 10 ms = 10 s for the capture thread to use up the buffer.
        for (int i = 0; i < 1000 && !drained; i++) {
            Thread.sleep(10);
        }
        assertTrue(drained);
        // Runs work queued on the main looper, so any activity start made there is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the message opened nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> alarm, Intent started) {
        assertEquals(alarm.getName(), started.getComponent().getClassName());
        // The exact flags are required: the alarm opens in a new task that clears any old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    public void plainCodeOpensItsAlarmInForeground() throws Exception {
        Intent started = hear(message("2345613"));
        assertOpens(DiZhenActivity.class, started);

        // The service must have gone foreground with this notification; the title and text are
        // matched verbatim.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("可视化应急广播", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("应急广播系统守护中...", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must exist, since notifications need a channel from API 26.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stringCodeWakesScreenAndOpensItsAlarm() throws Exception {
        // The screen starts off, so the wake lock checked below has to come from this message.
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        // Info type 0x03, then the string "2345610" as UTF-8 hex pairs.
        Intent started = hear(message("03" + "32333435363130"));
        assertOpens(BaoLiActivity.class, started);
        // A wake lock was taken while the screen was off.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void otherCodeOpensNothing() throws Exception {
        // A plain code other than the one mapped to an alarm starts no activity.
        assertNull(hear(message("2345620")));
    }

    @Test
    public void runningAlarmIsNotStartedAgain() throws Exception {
        // A fake app task with DiZhenActivity on top makes ActivityUtil.isActivityRunning report
        // it as shown.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, DiZhenActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));

        // The same code that opens DiZhenActivity above now opens nothing, because that activity
        // already tops a task.
        assertNull(hear(message("2345613")));
    }

    @Test
    public void destroyStopsListeningAndRestartsService() throws Exception {
        // An empty buffer drains at once; this only brings the service up.
        hear(ByteBuffer.allocate(0));
        // Clears earlier starts, so the start read below can only come from destroy.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Destroy must stop and drop the recognizer.
        assertNull(controller.get().recognizer);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Cleared so tearDown skips its stop call on the null recognizer.
        controller = null;
    }
}
