package com.quarotor.branded.model;

import android.content.Context;
import android.util.Log;

import com.quarotor.branded.BuildConfig;

/**
 * Debug messages, written to the log in debug builds only.
 */
public class DebugLog {
    public static void log(Context context, String message) {
        if (BuildConfig.DEBUG) {
            // The tag is the context's simple class name. The context is only read in debug
            // builds.
            Log.d(context.getClass().getSimpleName(), message);
        }
    }
}
