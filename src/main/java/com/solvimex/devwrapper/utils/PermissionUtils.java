/*
 * Holds an activity and answers whether it currently has a given runtime permission, with
 * request-code constants kept alongside.
 */
package com.solvimex.devwrapper.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * Distinct request codes, one per permission group, so a permission result can be matched to
     * what was requested.
     */
    public static final int REQUEST_ACCESS_FINE_LOCATION = 0;
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_READ_PHONE_STATE = 2;
    public static final int REQUEST_CALL_PHONE = 3;
    public static final int REQUEST_CAMERA = 4;
    public static final int REQUEST_READ_CONTACTS = 5;
    public static final int REQUEST_WRITE_CALENDAR = 6;
    public static final int REQUEST_READ_CALENDAR = 7;

    Activity thisActivity;

    public PermissionUtils(Activity thisActivity) {
        this.thisActivity = thisActivity;
    }

    public boolean isAuthorized(
            @NonNull String permission) {
        // Compares against PERMISSION_GRANTED, so any other result, denied included, gives false.
        return ContextCompat.checkSelfPermission(thisActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
