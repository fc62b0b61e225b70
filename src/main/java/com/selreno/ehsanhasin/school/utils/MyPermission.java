package com.selreno.ehsanhasin.school.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests; the request code is 1, which every handler tests.
 */
public class MyPermission {

    /**
     * Must differ from other request codes of the same activity, such as MediaPicker's 90 and 91.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Checked at each use, because the user can withdraw the permission while the app runs.
     */
    public static boolean checkWriteExternalStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request goes to the activity, so its onRequestPermissionsResult gets the answer.
     */
    public static void requestWriteExternalStoragePermission(Context context, Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
