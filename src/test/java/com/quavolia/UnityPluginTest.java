/*
 * Checks the PermissionHelper and RestartHelper plug-ins inside a running UnityPlayerActivity.
 * What they send to the game is read back from the log that UnityPlayer.UnitySendMessage writes
 * under the tag UnityPlayer. Each test first starts a fresh activity, which becomes
 * UnityPlayer.currentActivity. Permission requests are answered by taking the started request
 * intent and feeding a result back through the activity. The main looper is idled after each step
 * so that posted work runs.
 */
package com.quavolia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.green.sdk.MainActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    /**
     * Replaced before every test by startUnity.
     */
    private UnityPlayerActivity activity;

    @Before
    public void startUnity() {
        // setupActivity runs onCreate, which registers this activity as
        // UnityPlayer.currentActivity.
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    @Test
    public void sdkLevelIsComparedWithTheDevice() {
        // Holds only on a device at SDK level 35: true when asked about 35, false when asked about
        // 36.
        assertTrue(PermissionHelper.isSDKLevelHighOrEqualTo(35));
        assertFalse(PermissionHelper.isSDKLevelHighOrEqualTo(36));
    }

    @Test
    public void isPermissionGrantedReportsTheStateOrTheError() {
        // Without the grant, enum 0 reports DENIED; after WRITE_EXTERNAL_STORAGE is granted it
        // reports GRANTED. Enum 3 is rejected with an error text.
        PermissionHelper.isPermissionGranted(0, "Game", "OnPermission");
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionHelper.isPermissionGranted(0, "Game", "OnPermission");
        PermissionHelper.isPermissionGranted(3, "Game", "OnPermission");
        assertEquals(Arrays.asList("0|DENIED", "0|GRANTED", "3|ERROR_Error. Unknown permissionEnum 3"), messages());
    }

    @Test
    public void grantPermissionReportsAHeldPermissionAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionHelper.grantPermission(0, "Game", "OnPermission", true);
        // Idling runs whatever the plug-in posted. A permission already held is reported as
        // GRANTED without any answer being fed back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0|GRANTED"), messages());
    }

    @Test
    public void grantPermissionReportsTheDialogsAnswer() {
        // The arguments are result, rationale and go-to-settings. A denial that still shows a
        // rationale is plain DENIED; a denial without one is DENIED_NEVER_ASK_AGAIN.
        assertEquals(Arrays.asList("0|GRANTED"), answer(PackageManager.PERMISSION_GRANTED, false, false));
        assertEquals(Arrays.asList("0|DENIED"), answer(PackageManager.PERMISSION_DENIED, true, true));
        assertEquals(Arrays.asList("0|DENIED_NEVER_ASK_AGAIN"), answer(PackageManager.PERMISSION_DENIED, false, false));

        // With go-to-settings set, the never-ask-again case sends nothing to the game. It opens
        // this app's details settings page instead.
        assertEquals(Arrays.asList(), answer(PackageManager.PERMISSION_DENIED, false, true));
        Intent _settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, _settings.getAction());
        assertEquals("package:com.aim.ecds2.racing.abc", _settings.getDataString());
    }

    @Test
    public void restartSchedulesTheLaunchIntentAndExits() {
        // Lets every permission check pass but turns System.exit into an exception that carries
        // the exit status, so the test process keeps running.
        SecurityManager _systemSecurity = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission _permission) {
            }

            @Override
            public void checkExit(int _status) {
                throw new SecurityException("exit " + _status);
            }
        });
        try {
            RestartHelper.restartApp(5);
            fail("the process did not exit");
        } catch (SecurityException _exit) {
            // restartApp(5) is expected to end by calling System.exit(2).
            assertEquals("exit 2", _exit.getMessage());
        } finally {
            // Restored in finally so later tests run without the interception.
            System.setSecurityManager(_systemSecurity);
        }
        ShadowAlarmManager.ScheduledAlarm _alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The 5 is seconds, so the alarm should fire about 5000 ms from now, with 1000 ms of
        // tolerance.
        assertEquals(System.currentTimeMillis() + 5000, _alarm.triggerAtTime, 1000);
        // The alarm's pending intent must relaunch MainActivity.
        Intent _relaunch = shadowOf(_alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), _relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Asks through the plug-in, gives the dialog's answer and returns what the game received. */
    private List<String> answer(int _result, boolean _rationale, boolean _go2AppSettings) {
        // Cleared so that messages returns only this call's answer.
        ShadowLog.clear();
        // What shouldShowRequestPermissionRationale returns here decides between DENIED and
        // DENIED_NEVER_ASK_AGAIN.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, _rationale);
        PermissionHelper.grantPermission(0, "Game", "OnPermission", _go2AppSettings);
        shadowOf(Looper.getMainLooper()).idle();
        // The plug-in's request appears as an activity started for a result, naming exactly the
        // one permission.
        Intent _request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(_request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        Intent _answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { _result });
        shadowOf(activity).receiveResult(_request, Activity.RESULT_OK, _answer);
        shadowOf(Looper.getMainLooper()).idle();
        // No fragment may remain in the activity once the answer has been delivered.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        return messages();
    }

    /** The messages that reached the game's callback, each as "enum|status". */
    private static List<String> messages() {
        // Strips the fixed Game.OnPermission prefix that UnityPlayer logs, leaving "enum|status".
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(_item -> _item.msg.replace("Game.OnPermission: ", "")).collect(Collectors.toList());
    }
}
