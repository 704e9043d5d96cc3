/*
 * Builds the list of runtime permissions for the running Android version and requests them all in
 * one dialog from the given activity. The answer arrives later in the activity's permission
 * callback.
 */
package com.bravevel.rkeqchart_application_12.util;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the app needs, with request code 2560, which
 * MainActivity.onRequestPermissionsResult handles. All are asked on every start, so the result
 * (granted at once where the user already allowed it) always reaches that handler.
 */
public class AppSetup {

    public static void init(Activity activity) {
        List<String> wanted = new ArrayList<>();
        // From API 31 on, Bluetooth connect and scan are runtime permissions, so an API 33 phone
        // is asked for five permissions and an API 30 phone for three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        // Discovery results need location: the manifest does not declare BLUETOOTH_SCAN
        // neverForLocation, so this holds on every version.
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Audio files need READ_MEDIA_AUDIO from API 33 on and the broad storage permission before
        // that.
        wanted.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        activity.requestPermissions(wanted.toArray(new String[0]), 2560);
    }
}
