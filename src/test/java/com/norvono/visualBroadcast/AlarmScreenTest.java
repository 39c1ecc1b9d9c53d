/*
 * Checks DiZhenActivity's alarm with the keyguard locked and media info registered for the bundled
 * alarm sound. The built activity must play a looping sound and vibrate in a 200/200 ms pattern.
 * Pausing must silence both, and a later resume must restart them. Clicking the back view must
 * open MainActivity in a fresh task.
 */
package com.norvono.visualBroadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The keyguard is locked before the activity is built, so every check below runs against a
        // locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The player is prepared only from R.raw.alarm.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void alarmPlaysWhileShownAndBackReturnsToMain() {
        // setup() drives create, start and resume, so the alarm is expected to be sounding
        // already.
        ActivityController<DiZhenActivity> controller = Robolectric.buildActivity(DiZhenActivity.class).setup();
        DiZhenActivity activity = controller.get();
        ShadowMediaPlayer player = shadowOf(activity.player);
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));

        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(activity.player.isLooping());
        assertTrue(vibrator.isVibrating());
        // A vibration pattern alternates off and on times starting with a delay: 200 ms still,
        // then 200 ms buzzing.
        assertArrayEquals(new long[]{200, 200}, vibrator.getPattern());

        // Only onPause runs here, not onStop, so the silencing must happen in the pause callback.
        controller.pause();
        assertFalse(activity.player.isPlaying());
        assertFalse(vibrator.isVibrating());

        // Paused and resumed without being stopped, as under a dialog: the alarm sounds again.
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(vibrator.isVibrating());

        activity.findViewById(R.id.back).performClick();
        // Returns and consumes the intent the click started; null here would fail on getComponent.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must match exactly, so any extra flag added to that intent breaks this
        // assertion.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }
}
