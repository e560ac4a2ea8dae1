/*
 * Static entry points for Unity. isPermissionGranted answers at once through
 * UnityHelper.notifyUnity, and grantPermission starts the interactive flow by adding a
 * PermissionFragment whose arguments carry the request. Both report to the given object and method
 * as "enum|status" strings.
 */
package com.quavolia;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class PermissionHelper {

    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Returns a boxed Boolean from the running API level; for example, SDK_INT 23 compared with 23
     * gives true.
     */
    public static Boolean isSDKLevelHighOrEqualTo(int _sdkLevel) {
        return Build.VERSION.SDK_INT >= _sdkLevel;
    }

    public static void isPermissionGranted(int _permissionEnumToCheck, String _callbackObject, String _callbackMethod) {
        try {
            // The enum is resolved before the version check, so an unknown enum gives an ERROR_
            // message on every API level.
            String _permissionToCheck = UnityHelper.getPermissionStringFromEnumInt(_permissionEnumToCheck);
            // Below API 23, permissions are granted at install time, so GRANTED is reported
            // without checking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, UnityHelper.PERMISSION_GRANTED);
            }
            else {
                Activity _currentUnityActivity = UnityHelper.GetCurrentActivity();
                if (_currentUnityActivity.checkCallingOrSelfPermission(_permissionToCheck)  == PackageManager.PERMISSION_GRANTED) {
                    UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, UnityHelper.PERMISSION_GRANTED);
                } else {
                    // This check does not tell a plain denial from a never-ask-again state; only
                    // the fragment's result path separates the two.
                    UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, UnityHelper.PERMISSION_DENIED);
                }
            }
        } catch (Exception ex) {
            UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, ex);
        }
    }

    public static void grantPermission(int _permissionEnumToCheck, String _callbackObject, String _callbackMethod, boolean _go2AppSettings) {
        try {
            Fragment _fragment = new PermissionFragment();
            Bundle _args = new Bundle();
            _args.putInt(PermissionFragment.PERMISSION_TO_CHECK, _permissionEnumToCheck);
            _args.putString(PermissionFragment.CALLBACK_OBJECT, _callbackObject);
            _args.putString(PermissionFragment.CALLBACK_METHOD, _callbackMethod);
            _args.putBoolean(PermissionFragment.OPEN_APP_SETTINGS, _go2AppSettings);
            _fragment.setArguments(_args);

            Activity _currentUnityActivity = UnityHelper.GetCurrentActivity();
            FragmentManager _fm = _currentUnityActivity.getFragmentManager();
            FragmentTransaction _ft = _fm.beginTransaction();
            // Container id 0 adds the fragment with no view. commit is asynchronous, so the check
            // and the dialog start later in the fragment's onStart, and the answer reaches Unity
            // only through the callback.
            _ft.add(0, _fragment);
            _ft.commit();
        } catch (Exception ex) {
            UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, ex);
        }
    }
}
