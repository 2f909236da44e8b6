package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A Volley JSON request that keeps the context it was made for.
 */
public class BrandedJsonObjectRequest extends JsonObjectRequest {
    /**
     * Protected so subclasses can reach it. The request holds this reference while it lives, so
     * whatever context is passed stays alive with it.
     */
    protected final Context context;

    public BrandedJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }
}
