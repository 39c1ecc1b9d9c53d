/*
 * Drives MainActivity through its start-up checks, launched from the manifest's launcher intent.
 * In setUp, overlays are allowed and storage is already granted. With the microphone granted,
 * MyService starts and the watchdog is enqueued once. Denying the microphone shows a rationale
 * dialog, and a second unanswered request finishes the activity. A refused app op leads to a
 * dialog that sends the user to the app's details settings or quits. The quit view finishes the
 * activity. Permission requests are answered through the activity-result intent that the
 * platform's permission screen returns.
 */
package com.norvono.visualBroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // The flag is static and shared across tests, so a value left from another test could stop
        // the service start checked below.
        MyService.isServiceRunning = false;
        // With overlays allowed, the flow under test goes past any overlay step.
        ShadowSettings.setCanDrawOverlays(true);
        // Only RECORD_AUDIO is left undecided, so each test settles the flow by granting or
        // denying it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity from the launcher intent that the manifest declares. */
    private ActivityController<MainActivity> launch() {
        // The test fails here with a null intent if the manifest declares no launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void allGrantedStartsServiceAndWork() throws Exception {
        // Granted before launch, so no request is made and the service can start during setup.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch().get();

        // Consumes the recorded start, so later reads of the queue see only newer starts.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly one unique work entry, whatever else the launch enqueued.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("StartMyServiceViaWorker").get().size());
        assertFalse(activity.isFinishing());
    }

    /** Answers the pending permission request as the system does; no data is a request cut short. */
    private void answerPermissionRequest(Activity activity, Intent result) {
        // The permission request was sent as an activity started for result; its intent ties the
        // answer to that request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result holding the names and grant results mirrors the platform. A null result is read
        // as a request cut short.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        // Lets callbacks posted by the permission handling run before checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedAudioExplainsThenFinishes() {
        // A microphone group with a label lets the rationale dialog resolve the group's name;
        // without it the dialog cannot describe the permission.
        PermissionGroupInfo microphone = new PermissionGroupInfo();
        microphone.name = "android.permission-group.MICROPHONE";
        microphone.labelRes = android.R.string.untitled;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(microphone);
        // With the rationale flag set, the denial takes the explain path rather than the settings
        // path.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MainActivity activity = launch().get();

        answerPermissionRequest(activity, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(com.permissionx.guolindev.R.id.messageText);
        // The dialog text is compared verbatim, so changing that string in the app breaks this
        // test.
        assertEquals("即将申请的权限是程序必须依赖的权限", message.getText().toString());
        assertFalse(activity.isFinishing());

        // "我已明白" asks again; that request is cut short and the permission stays denied.
        dialog.findViewById(com.permissionx.guolindev.R.id.positiveBtn).performClick();
        answerPermissionRequest(activity, null);
        // After the second refusal the activity finishes, and no service start was ever queued.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backgroundStartRefusedSendsToSettingsOrQuits() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The app op numbered 10021 is set to ignored for this app. With that, the activity holds
        // back the service start and shows a dialog instead.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(10021, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertNull(shadowOf(app).getNextStartedService());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is matched exactly, so this finds the app's own dialog and not a permission
        // dialog.
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The app details screen for this package, where the user can change the refused setting.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Sending the user to settings must not finish the activity; it waits to be resumed.
        assertFalse(activity.isFinishing());

        // Back from the settings, onStart asks again.
        controller.pause().stop().restart().start().resume();
        // A fresh dialog, not the old one reshown, proves the check ran again on restart.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The negative button is the quit path, so the activity must now be finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitAppFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch().get();
        // The quit view is looked up by its id in the layout; renaming it breaks this test.
        activity.findViewById(R.id.quitApp).performClick();
        assertTrue(activity.isFinishing());
    }
}
