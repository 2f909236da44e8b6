// Stand-in for the Google Mobile Ads SDK: no ad service here; requests end in no fill unless a test sets the fields below.
package com.google.android.gms.ads;

import android.webkit.WebView;

public class MobileAds {
    // Test-only: set by tests (never by app code) to make banner requests fill.
    public static boolean testBannerFill = false;
    // Test-only: set by tests (never by app code) to make custom template ad requests fill with this "js" text.
    public static String testTemplateJs = null;

    /**
     * Empty here; the SDK registers the WebView for its ads.
     */
    public static void registerWebView(WebView webView) { }
}
