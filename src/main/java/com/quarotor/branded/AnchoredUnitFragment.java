/*
 * Loads HTML from the "nativeAdContent" argument into a JavaScript-enabled WebView and registers a
 * bridge object on that page. Each bridge method looks up the parent fragment on every call and
 * forwards only when it implements AnchoredUnitCallback. Calls from a page without such a parent
 * are dropped.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Shows an anchored unit's "nativeAdContent" in a WebView. The page reports close, collapse and
 * expand (heights in dp) through the "AnchoredUnit" JS interface to the parent fragment's callback.
 */
public class AnchoredUnitFragment extends Fragment {

    /**
     * Implemented by the fragment that hosts this one; the height values are the ones the page
     * passes in.
     */
    public interface AnchoredUnitCallback {
        void adClosed();

        void adCollapsed(int height);

        void adExpanded(int height);
    }

    /**
     * Inner class, so each method reaches this fragment's current parent rather than one captured
     * at creation.
     */
    public class AnchoredUnitInterface {
        @JavascriptInterface
        public void adClosed() {
            // The WebView calls JavascriptInterface methods on a thread of its own, not the UI
            // thread, so implementers receive these calls off the main thread.
            if (getParentFragment() instanceof AnchoredUnitCallback) {
                ((AnchoredUnitCallback) getParentFragment()).adClosed();
            }
        }

        @JavascriptInterface
        public void adCollapsed(int height) {
            if (getParentFragment() instanceof AnchoredUnitCallback) {
                ((AnchoredUnitCallback) getParentFragment()).adCollapsed(height);
            }
        }

        @JavascriptInterface
        public void adExpanded(int height) {
            if (getParentFragment() instanceof AnchoredUnitCallback) {
                ((AnchoredUnitCallback) getParentFragment()).adExpanded(height);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_anchored_unit, container, false);

        // With no arguments or no key the page loads empty HTML.
        String nativeAdContent = "";
        if (getArguments() != null) {
            nativeAdContent = getArguments().getString("nativeAdContent", "");
        }

        WebView webView = parentView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loading so that scripts on the page can find the bridge as soon as
        // they run.
        webView.addJavascriptInterface(new AnchoredUnitInterface(), "AnchoredUnit");
        // The home URL as base lets relative links and scripts in the HTML resolve against that
        // site.
        webView.loadDataWithBaseURL(getString(R.string.home_url), nativeAdContent, "text/html", "utf-8", null);

        return parentView;
    }
}
