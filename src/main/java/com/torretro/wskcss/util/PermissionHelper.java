/*
 * Checks a set of runtime permissions for one activity and can ask for the ones still missing.
 */
package com.torretro.wskcss.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public static final int REQUEST_CODE_PERMISSIONS = 0x50;
    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when every permission is granted. Otherwise, when request is true, the missing ones are
     * asked for; the answer comes to the activity's onRequestPermissionsResult.
     */
    public boolean checkPermissions(boolean request, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are collected, so a request never asks again for
            // granted ones; an empty array counts as all granted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request) {
            // The request is asynchronous, so false is returned even right after asking; the
            // activity matches the answer by REQUEST_CODE_PERMISSIONS.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
        return false;
    }
}
