/*
 * Hands out one shared Volley request queue built on the application context, so requests from any
 * screen go through the same queue.
 */
package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    /**
     * Only ever given the application context, so the queue does not keep a screen alive.
     */
    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Synchronized, so two threads calling at once cannot each build a queue.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        // A new application (a new test) gets a new queue.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VolleySingleton(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
