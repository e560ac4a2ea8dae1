/*
 * Restarts the app by scheduling this package's launch intent with AlarmManager after a delay and
 * then ending the current process.
 */
package com.quavolia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class RestartHelper {

    public static void restartApp(int _delaySeconds) {
        Activity _unityActivity = UnityHelper.GetCurrentActivity();
        Intent _intent = _unityActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(_unityActivity.getBaseContext().getPackageName());
        if(_intent != null) {
            // These flags start the relaunched activity in a fresh task instead of joining any
            // leftover activities.
            _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent _pendingIntent = PendingIntent.getActivity(_unityActivity.getBaseContext(), 0,
                    _intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager _alarmManager = (AlarmManager) _unityActivity.getBaseContext()
                    .getSystemService(Context.ALARM_SERVICE);
            if(_alarmManager != null) {
                // RTC uses wall-clock time, so a delay of 3 fires at now plus 3000 ms. The product
                // is computed as an int, so delays above 2147483 seconds overflow before the
                // addition.
                _alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + _delaySeconds * 1000, _pendingIntent);
            }
        }
        // Close the app
        _unityActivity.finish();
        // The exit also runs when no alarm was set because the launch intent or the AlarmManager
        // was null, and in that case the app closes without restarting.
        System.exit(2);
    }
}
