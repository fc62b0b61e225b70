package com.selreno.ehsanhasin.school.utils;

import android.util.Log;

/**
 * Small shared helpers.
 */
public class Tools {

    /**
     * Logs an error line under the app's common tag "EHLOG".
     */
    public static void eLog(String msg) {
        // Same tag as QuestionsProfileAdapter.TAG, so one logcat filter catches both.
        Log.e("EHLOG", msg);
    }
}
