/*
 * Loads the HTML ad passed in the intent's "nativeAdContent" extra into a full-screen WebView with
 * JavaScript on, and closes the activity when the close button is tapped.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.quarotor.branded.R;

/**
 * Shows the mobile prestitial's "nativeAdContent" extra full screen, with a button that closes it.
 */
public class MobilePrestitialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mobile_prestitial);

        String nativeAdContent = getIntent().getStringExtra("nativeAdContent");

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A missing extra loads an empty page instead of passing null, and home_url as the base
        // URL makes any relative links in the ad resolve against the site.
        webView.loadDataWithBaseURL(getString(R.string.home_url), nativeAdContent == null ? "" : nativeAdContent, "text/html", "utf-8", null);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
