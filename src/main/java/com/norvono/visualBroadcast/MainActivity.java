/*
 * Entry screen that, each time it becomes visible, asks for the permissions the app depends on.
 * Once all of them are granted and background launching is allowed, it starts the foreground
 * service and schedules the periodic worker that can start it again. PermissionX supplies the
 * prompts and the explanation and settings dialogs; if any permission stays denied, the screen
 * closes. When the background-start check fails, a dialog offers to open this app's system
 * settings page or to quit. checkPermission and checkPermissions form a separate path that handles
 * the microphone alone with the platform's own request call.
 */
package com.norvono.visualBroadcast;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    static final int PERMISSION_ALL = 1;
    static final int PERMISSION_AUDIO = 2;

    /**
     * Holds only RECORD_AUDIO, and checkPermission requests this whole array whatever permission
     * it is given.
     */
    String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Returns true when the permission is held or the device is below Android 6. Otherwise it
     * starts an asynchronous request with permissionTag as the request code and returns false; the
     * user's answer arrives later as a callback, not through this return value.
     */
    protected boolean checkPermission(String permission, int permissionTag) {
        if (!hasPermission(this, permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, permissionTag);
            // 没有权限，返回 false
            return false;
        }

        // 权限已经获取，返回 true
        return true;
    }

    protected boolean checkAlertWindowPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // 不需要权限检查
        }

        return true;
    }

    /**
     * Calls AppOpsManager's int-op checkOpNoThrow through reflection with a fixed op code, this
     * app's uid and package, and returns true only for MODE_ALLOWED. Any failure, such as the
     * method being absent or the result not being an int, is logged and treated as allowed, so
     * such devices are never blocked here.
     */
    public static boolean canBackgroundStart(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            final Class<? extends AppOpsManager> aClass = appOpsManager.getClass();
            final Method m = aClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object result = m.invoke(appOpsManager, 10021, Process.myUid(), context.getPackageName());
            return ((int) result) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e(TAG, "not support", e);
        }
        return true;
    }

    /**
     * True only when every listed permission is granted; with no arguments the loop is skipped and
     * the result is true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than hasPermission: a permission counts only if both ContextCompat and
     * PermissionChecker report it granted. With no arguments the result is true.
     */
    public static boolean hasPermission2(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED || PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button quitAPP = findViewById(R.id.quitApp);
        quitAPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen; a service that is already running and work already
                // scheduled are left alone.
                finish();
            }
        });
    }

    /**
     * Requests the microphone, overlay and storage permissions together, then runs the result
     * callback once with the final outcome.
     */
    protected void checkStartService() {
        PermissionX.init(this)
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                        // Runs both before the first prompt and after a denial, because
                        // beforeRequest is not checked; the same explanation is shown either way.
                        scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                        // Reached for permissions the user denied permanently; the dialog sends
                        // them to the settings screen to enable them by hand.
                        scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白");
                    }
                }).request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                        if (allGranted) {
                            // The service is started only when every permission is granted and
                            // background launching is allowed; both starts are skipped otherwise.
                            if (canBackgroundStart(MainActivity.this)) {
                                startService();
                                startServiceViaWorker();
                            } else {
                                // The quote marks are part of the string, so they appear in the
                                // dialog text.
                                requestPermission("\"后台弹出界面,锁屏显示,自启动\"");
                            }
                        } else {
                            // A single denied permission closes the screen, and the flow runs
                            // again on the next onStart.
                            finish();
                        }
                    }
                });
    }

    /**
     * True only when the microphone is already granted and background launching is allowed. False
     * means a permission request or the settings dialog was just shown.
     */
    protected boolean checkPermissions() {

        boolean audioGranted = checkPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_AUDIO);

        if (audioGranted) {
            if (!canBackgroundStart(this)) {
                requestPermission("后台弹出界面");
                return false;
            }
        }
        return audioGranted;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose settings or quit. Choosing settings
     * leaves this screen open, and onStart rechecks everything on return.
     */
    protected void requestPermission(String permissionDes) {
        Log.d(TAG, "requestPermission");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("需要 " + permissionDes + " 权限才能正常使用！")
                .setCancelable(false);
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getAppDetailSettingIntent(MainActivity.this);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    private void getAppDetailSettingIntent(Context context) {
        Intent appIntent = new Intent();
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 2.3 it opens this package's app-details settings page; older versions use
        // the legacy settings activity with the package as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            appIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            appIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            appIntent.setAction(Intent.ACTION_VIEW);
            appIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            appIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        // NEW_TASK opens the settings screen in its own task.
        startActivity(appIntent);
    }

    protected void startService() {
        Log.d(TAG, "startService called");
        Log.d(TAG, "Service Running: " +MyService.isServiceRunning);
        // Skipped while the service reports itself running, so repeated onStart calls do not start
        // it again.
        if (!MyService.isServiceRunning) {
            Log.d(TAG, "starting service from MainActivity");
            ContextCompat.startForegroundService(this, new Intent(this, MyService.class));
        }
    }

    public void startServiceViaWorker() {
        Log.d(TAG, "startServiceViaWorker called");
        WorkManager workManager = WorkManager.getInstance(this);
        // 16 minutes stays above the 15-minute minimum that WorkManager allows for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MyWorker.class, 16, TimeUnit.MINUTES).build();
        // Uses the same unique name as BootUpReceiver, so both share one schedule, and KEEP leaves
        // an existing one untouched.
        workManager.enqueueUniquePeriodicWork("StartMyServiceViaWorker", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, including after a return from
        // settings, so changes made there are picked up.
        checkStartService();
    }

}
