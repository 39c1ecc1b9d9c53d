/*
 * Runs a foreground service that keeps a VoiceRecognizer listening on 19 configured frequencies
 * and opens an alert activity when a recognized message matches a known code. onCreate creates the
 * notification channel and starts the recognizer, and onStartCommand then moves the service to the
 * foreground on that channel. Each successful recognition is turned into a string, posted through
 * mHandler as a StartActivityJob, and matched against fixed codes, each of which opens one
 * activity through startActivity, which first wakes the screen if it is off. The static
 * isServiceRunning flag is true only from the end of onCreate until onDestroy.
 */
package com.norvono.visualBroadcast;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;

public class MyService extends Service {

    /**
     * Shared by createNotificationChannel and the foreground notification in onStartCommand, so
     * both must use the same ID.
     */
    private String CHANNEL_ID = "NOTIFICATION_CHANNEL";


    private static final String TAG = "MyService";
    /**
     * Static, so other components can read it without binding; it is reset to false whenever a new
     * instance is constructed.
     */
    public static boolean isServiceRunning;

    static {
        // Runs once when the class is initialized, before any VoiceRecognizer is created; if the
        // native library is missing, an UnsatisfiedLinkError is thrown here.
        System.loadLibrary("voiceRecog");
    }

    public MyService() {
        Log.d(TAG, "constructor called");
        isServiceRunning = false;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        createNotificationChannel();
        startVoiceRecog();
        // Set only after startVoiceRecog returns, so an exception while starting the recognizer
        // leaves the flag false.
        isServiceRunning = true;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called");
        isServiceRunning = false;
        stopForeground(true);
        // Sends an explicit broadcast to BootUpReceiver before the recognizer is released.
        Intent broadCast=new Intent(MyService.this, BootUpReceiver.class);
        sendBroadcast(broadCast);
        // The null check plus clearing the field means a second teardown does not call stop again.
        if (recognizer != null) {
            recognizer.stop();
            recognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the foreground notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("可视化应急广播")
                .setContentText("应急广播系统守护中...")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();

        // Notification ID 1 is kept separate from NOTIFICATION_ID (2) used in startActivity2, so
        // the alert notification never replaces this one.
        startForeground(1,notification);

        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and restarts recognition.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Toast.makeText(this, "My Service Start", Toast.LENGTH_LONG).show();
        Log.i(TAG, "onStart");
    }


    private void createNotificationChannel() {
        // Channels exist only from Android O on; on older versions the channel ID given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Created on the thread that constructs the service, which is the main thread, so
     * StartActivityJob runs there whatever thread the recognizer callback uses.
     */
    private Handler mHandler = new Handler();
    /**
     * Maps a decoded message to an activity by exact string equality; null or any unlisted value
     * does nothing.
     */
    class StartActivityJob implements Runnable {
        private String data;

        public StartActivityJob(String data) {
            this.data = data;
        }

        @Override
        public void run() {
            if(data == null){
                return;
            }

            if ("2345610".equals(data)) {
                startActivity(BaoLiActivity.class);
            } else if ("2345611".equals(data)) {
                startActivity(CaiTaActivity.class);
            } else if ("2345612".equals(data)) {
                startActivity(DaoTaActivity.class);
            } else if ("2345613".equals(data)) {
                startActivity(DiZhenActivity.class);
            } else if ("2345614".equals(data)) {// 洪灾
                startActivity(HongZaiActivity.class);
            } else if ("2345615".equals(data)) {
                startActivity(NiShuiActivity.class);
            } else if ("2345616".equals(data)) {
                startActivity(TaiFengActivity.class);
            } else if ("2345617".equals(data)) {// 消防
                startActivity(XiaoFangActivity.class);
            } else if ("2345618".equals(data)) {// 疫情
                startActivity(YiQingActivity.class);
            } else if ("2345619".equals(data)) {// 中毒
                startActivity(ZhongDuActivity.class);
            }
        }
    }

    VoiceRecognizer recognizer;



    /**
     * Overrides the buffer hook of AndroidRecorder only to log each buffer's size.
     */
    class MyAndroidRecorder extends AndroidRecorder {

        public MyAndroidRecorder(int _sampleRate, boolean _logPCM) {
            super(_sampleRate, _logPCM);
        }

        @Override
        protected void onRecordBuf(byte[] _buf, int _bufSize) {
            Log.d(TAG, "recorde(" + _bufSize + ")");
        }

    }



    protected void startVoiceRecog() {
        Log.i(TAG, "startVoiceRecog start");
        // Frequencies are spaced 70 apart starting at 17500: index 0 gives 17500 and index 18
        // gives 17500 + 18*70 = 18760.
        int freqsTmp[] = new int[19];// 保存所有频率，在初始化解码引擎时作为参数传入
        for (int ii = 0; ii < freqsTmp.length; ii++) {
            freqsTmp[ii] = 17500 + ii * 70;
        }
        recognizer = new VoiceRecognizer(44100);
        recognizer.setFreqs(freqsTmp);
        recognizer.setListener(new VoiceRecognizerListener() {

            @Override
            public void onRecognizeStart(float _soundTime) {
                Log.i(TAG, "onRecognizeStart(" + _soundTime + ")");
            }

            @Override
            public void onRecognizeEnd(float _soundTime, int _result, String _hexData) {
                Log.i(TAG, "onRecognizeEnd(" + _soundTime + "," + _result + "," + _hexData + ")");
                // Only a result of 0 is acted on; any other result is logged above and then
                // ignored.
                if (_result == 0) {
                    byte data[] = _hexData.getBytes();
                    // When the info type is 0x03 the hex text is replaced by DataDecoder's decoded
                    // string; otherwise the raw hex string is matched as is.
                    if (DataDecoder.decodeInfoType(data) == 0x03) {
                        _hexData = DataDecoder.decodeString(_result, data);
                    }
                    // Posted instead of run directly so the activity launch happens on the
                    // handler's thread.
                    mHandler.post(new StartActivityJob(_hexData));
                }
            }
        });
        recognizer.start();
        Log.i(TAG, "startVoiceRecog end");
    }

    protected void startActivity(Class activity) {
        // Skips the launch when ActivityUtil reports an activity with this class name as already
        // running.
        if (ActivityUtil.isActivityRunning(this, activity.getName())) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off, the keyguard is disabled and a wake lock flagged
        // ACQUIRE_CAUSES_WAKEUP is acquired to turn the screen on before the activity starts.
        if( !powerManager.isScreenOn() )
        {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
            keyguardLock.disableKeyguard();
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"com.norvono.visualBroadcast:bright");
            wakeLock.acquire();
            wakeLock.release();
        }
        Log.i(TAG, "startActivity:" + activity.getName());
        Intent intent = new Intent(getBaseContext(), activity);
        // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TASK
        // removes the task's existing activities so the alert becomes its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplication().startActivity(intent);
    }


    private static final int NOTIFICATION_ID = 2;
    /**
     * On Android Q and later it posts a high-priority notification whose full-screen intent opens
     * the activity and whose channel plays the alarm raw resource; on older versions it starts the
     * activity directly.
     */
    protected void startActivity2(Class activity) {
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            String id = "com.norvono.visualBroadcast" + "_notification_id";
            String name = "com.norvono.visualBroadcast" + "_notification_name";
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
            // The channel is created only when it does not already exist, so the sound and
            // attributes are set only on first creation.
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setSound(sound, attributes);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("ContentText")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(openScreen(activity), true)
                    .setAutoCancel(true)
                    .setOngoing(true);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        else {
            startActivity(new Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private PendingIntent openScreen(Class activity) {
        Intent fullScreenIntent = new Intent(this, activity);
        // Request code 0 is used for every class; PendingIntent matching compares the intent's
        // component, so each activity class gets its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes an existing match.
        return PendingIntent.getActivity(this, 0,
                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
