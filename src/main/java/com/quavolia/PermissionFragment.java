/*
 * A headless fragment that performs one runtime permission request for a Unity caller and reports
 * the outcome through UnityHelper.notifyUnity. PermissionHelper.grantPermission adds it, with the
 * permission enum, the callback object and method, and a settings flag in its arguments. onStart
 * turns the enum into a permission string and then either reports GRANTED and removes itself or
 * opens the system dialog. The dialog answer comes to onRequestPermissionsResult, which sends
 * GRANTED, DENIED or DENIED_NEVER_ASK_AGAIN, or opens the app's settings screen, and then removes
 * the fragment. Exceptions become ERROR_ messages.
 */
package com.quavolia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionFragment extends Fragment {
    /**
     * These argument keys are written by PermissionHelper.grantPermission and read back here, so
     * both sides must use the same constants.
     */
    public static final String OPEN_APP_SETTINGS = "openAppSettings";
    public static final String CALLBACK_OBJECT = "callbackObject";
    public static final String CALLBACK_METHOD = "callbackMethod";
    public static final String PERMISSION_TO_CHECK = "permissionEnumToCheck";
    /**
     * Tags the dialog request; onRequestPermissionsResult ignores any answer with another code and
     * leaves the fragment attached.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Runs on every start while the fragment is attached. It reports GRANTED at once if the
     * permission is already held, and removes itself; otherwise it shows the system dialog and the
     * answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onStart() {
        super.onStart();

        // Precondition: the arguments are set before the fragment is added, as grantPermission
        // does; they are read here outside the try block.
        Bundle _args = getArguments();
        String _callbackObject = _args.getString(CALLBACK_OBJECT);
        String _callbackMethod = _args.getString(CALLBACK_METHOD);
        String _permissionToCheck;
        String[] _permissionsToRequest;
        int _permissionEnumToCheck = _args.getInt(PERMISSION_TO_CHECK);

        try {
            Activity _currentUnityActivity = UnityHelper.GetCurrentActivity();
            // getPermissionStringFromEnumInt throws for an unknown enum instead of returning null, so
            // an unknown enum ends in the catch and is reported as an ERROR_ message.
            _permissionToCheck = UnityHelper.getPermissionStringFromEnumInt(_permissionEnumToCheck);
            if (_permissionToCheck != null) {
                _permissionsToRequest = new String[] { _permissionToCheck };

                // Check permissions
                if (ContextCompat.checkSelfPermission(_currentUnityActivity, _permissionToCheck) != PackageManager.PERMISSION_GRANTED) {
                    // Launch permission request dialog
                    requestPermissions(_permissionsToRequest, REQUEST_CODE_PERMISSION);
                    // Returning here skips the removal below and keeps the fragment attached,
                    // because the dialog answer is delivered to this fragment's
                    // onRequestPermissionsResult.
                    return;
                } else {
                    // Call Unity callback if permission has already been granted
                    UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, UnityHelper.PERMISSION_GRANTED);
                }
            }
            else {
                UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, UnityHelper.INVALID_PARAMETERS);
            }
        } catch (Exception ex) {
            UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, ex);
        }
        // Without a request no answer comes to remove the fragment, so it goes now.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int _requestCode, @NonNull String[] _permission, @NonNull int[] _grantResult) {
        Intent _intent;
        String _permissionToCheck;
        if (_requestCode == REQUEST_CODE_PERMISSION) {
            Activity _currentUnityActivity = UnityHelper.GetCurrentActivity();
            Bundle _args = getArguments();
            String _callbackObject = _args.getString(CALLBACK_OBJECT);
            String _callbackMethod = _args.getString(CALLBACK_METHOD);
            int _permissionEnumToCheck = _args.getInt(PERMISSION_TO_CHECK);

            try {
                _permissionToCheck = UnityHelper.getPermissionStringFromEnumInt(_permissionEnumToCheck);
                if (_permissionToCheck != null) {
                    // The reported enum is rebuilt from the permission string the system returns
                    // rather than taken from the arguments; for WRITE_EXTERNAL_STORAGE both give
                    // 0. An empty permission array makes the index throw, and the catch reports
                    // that as ERROR_.
                    int _returnPermission = UnityHelper.getPermissionEnumIntFromString(_permission[0]);
                    // If request is granted
                    if (_grantResult.length > 0 && _grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                        // call Unity callback
                        UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _returnPermission, UnityHelper.PERMISSION_GRANTED);
                    } else if (_grantResult.length > 0 && _grantResult[0] == PackageManager.PERMISSION_DENIED) {
                        boolean _go2AppSettings = _args.getBoolean(OPEN_APP_SETTINGS);
                        // After a denial, a true rationale result means the user can still be
                        // asked again, which gives DENIED. False means further prompts are
                        // suppressed, which leads either to the settings screen or to
                        // DENIED_NEVER_ASK_AGAIN.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(_currentUnityActivity, _permissionToCheck)) {
                            UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _returnPermission, UnityHelper.PERMISSION_DENIED);
                        }
                        else {
                            // The settings route sends no message to Unity; the caller can check
                            // again later with PermissionHelper.isPermissionGranted.
                            if (_go2AppSettings) {
                                // Go to app settings to grant permission
                                _intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(String.format("package:%s", _currentUnityActivity.getPackageName())));
                                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                                _currentUnityActivity.startActivity(_intent);
                            } else {
                                UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _returnPermission, UnityHelper.DENIED_NEVER_ASK_AGAIN);
                            }
                        }
                    }
                }
                else {
                    UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, UnityHelper.INVALID_PARAMETERS);
                }
            } catch (Exception ex) {
                UnityHelper.notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, ex);
            }

            // For request code 100, removal runs on every path, through the Unity activity's
            // fragment manager.
            FragmentManager _fm = _currentUnityActivity.getFragmentManager();
            FragmentTransaction _ft = _fm.beginTransaction();
            _ft.remove(this);
            _ft.commit();
        }
    }
}
