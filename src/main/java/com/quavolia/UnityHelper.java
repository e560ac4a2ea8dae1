/*
 * Shared plumbing for the permission classes: it maps a permission enum int to and from an Android
 * permission string and sends callback strings to Unity objects by name. Only enum 0,
 * WRITE_EXTERNAL_STORAGE, is mapped in either direction, and other values throw. Messages have the
 * form "<enum>|<status>", for example "0|GRANTED".
 */
package com.quavolia;

import android.Manifest;
import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

class UnityHelper {
    public static final String PERMISSION_GRANTED = "GRANTED";
    public static final String PERMISSION_DENIED = "DENIED";
    public static final String DENIED_NEVER_ASK_AGAIN = "DENIED_NEVER_ASK_AGAIN";
    public static final String INVALID_PARAMETERS = "INVALID_PARAMETERS";
    /**
     * Prefix for exception messages: "0|ERROR_" followed by the exception text.
     */
    public static final String PERMISSION_ERROR = "ERROR";

    public static Activity GetCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static String getPermissionStringFromEnumInt (int _permissionEnumToCheck) throws Exception {
        switch (_permissionEnumToCheck) {
            case 0:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // Unknown values throw; for example, 5 gives "Error. Unknown permissionEnum 5", which
        // callers send as "5|ERROR_Error. Unknown permissionEnum 5".
        throw new Exception (String.format(Locale.ENGLISH, "Error. Unknown permissionEnum %d", _permissionEnumToCheck));
    }

    public static int getPermissionEnumIntFromString (String _permissionString) throws Exception {
        // A null string makes the switch throw NullPointerException rather than the
        // unknown-permission exception.
        switch (_permissionString) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 0;
        }
        throw new Exception (String.format ("Error. Unknown permission %s", _permissionString));
    }

    public static void notifyUnity(String _callbackObject, String _callbackMethod, int _permissionEnumToCheck, Exception _ex) {
        // If the exception has no message, String.format prints the text null after the prefix.
        notifyUnity(_callbackObject, _callbackMethod, _permissionEnumToCheck, String.format("%s_%s", PERMISSION_ERROR, _ex.getMessage()));
    }

    public static void notifyUnity(String _callbackObject, String _callbackMethod, int _permissionEnumToCheck, String _msg) {
        // %s formats the int as its decimal value, so enum 0 with DENIED gives "0|DENIED".
        notifyUnity(_callbackObject, _callbackMethod, String.format("%s|%s", _permissionEnumToCheck, _msg));
    }

    private static void notifyUnity(String _callbackObject, String _callbackMethod, String _msg) {
        UnityPlayer.UnitySendMessage(_callbackObject, _callbackMethod, _msg);
    }
}
