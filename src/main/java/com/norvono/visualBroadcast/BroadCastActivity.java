/*
 * Base for full-screen alarm screens. On creation it lets the window show over and dismiss the
 * lock screen, turn the screen on and keep it on, and prepares a looping alarm sound. Sound and
 * vibration run only while the screen is in the foreground: onResume starts both, onPause stops
 * them and prepares the player again. Subclasses set their layout after super.onCreate and wire
 * their button through setBackButton. The back key and that button both relaunch MainActivity in a
 * fresh task.
 */
package com.norvono.visualBroadcast;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;

public class BroadCastActivity extends Activity {

    protected void back2MainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, this alarm screen included,
        // before MainActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    MediaPlayer player;
    Vibrator vibrator;

    @Override
    public void onBackPressed() {
        // super finishes this screen first; the main screen is then opened in a new task.
        super.onBackPressed();
        back2MainActivity();
    }

    protected void setBackButton(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back2MainActivity();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content is set, which is why subclasses call setContentView only
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        // From Android 8.1 these calls apply lock-screen display and screen-on as well as the
        // window flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        winParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        getWindow().setAttributes(winParams);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, null);

        // Returns null if the resource cannot be prepared, which would make the calls below and in
        // onResume, onPause and onDestroy throw.
        player = MediaPlayer.create(this, R.raw.alarm);
        player.setLooping(true);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.stop();
        // After stop() the player must be prepared again before onResume can call start().
        try {
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        vibrator.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.start();

        // Waits 200 ms, vibrates 200 ms, and repeat index 0 loops the pattern until cancel() in
        // onPause.
        vibrator.vibrate(new long[]{200, 200}, 0);
    }

}
