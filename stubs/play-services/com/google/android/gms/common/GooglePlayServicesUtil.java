// Stand-in for Google Play services: the error dialog for a connection failure that has no
// resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode is ignored in this stub; Play services uses it to start the error's repair.
        return new AlertDialog.Builder(activity).setTitle("Google Play services")
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton("OK", null).create();
    }
}
