/*
 * Builds a WebView in code, loads the "requestURLString" argument into it, and sets the activity
 * title from the "title" argument on each resume.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarotor.branded.activity.MainActivity;

// The web screen: a page of another site, or one the app does not show natively.
public class WebFragment extends BrandedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Arguments must be set before the view is created; both keys are read from them.
        webView.loadUrl(getArguments().getString("requestURLString"));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle(getArguments().getString("title"));
    }
}
