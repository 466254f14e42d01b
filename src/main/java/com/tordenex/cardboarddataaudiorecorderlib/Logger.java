package com.tordenex.cardboarddataaudiorecorderlib;

import android.util.Log;

public class Logger {
    static String TAG = "Unity";

    /*
    Writes a debug log message prefixed with "Cardboard ".
     */
    public static void Log(String logText) {
        // Log("x") writes "Log: Cardboard x" under the tag "Unity".
        String preFix = "Cardboard ";
        logText = preFix + logText;
        Log.d(TAG, "Log: " + logText);
    }



}
