// Stand-in for the Google Mobile Ads SDK: loads custom template ads (no fill unless MobileAds.testTemplateJs is set by a test).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the SDK's AdLoader, which requests ads from the ad server, this stub ignores the ad unit,
 * template ID, click listener and options, and calls no listener at all on no fill.
 */
public class AdLoader {
    private final NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;

    private AdLoader(Builder builder) {
        this.loadedListener = builder.loadedListener;
    }

    // Posted on the main thread; without a test's "js" text nothing loads (no fill).
    public void loadAd(AdManagerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final String js = MobileAds.testTemplateJs;
                if (js != null && loadedListener != null) {
                    loadedListener.onCustomTemplateAdLoaded(new NativeCustomTemplateAd() {
                        @Override
                        public List<String> getAvailableAssetNames() { return Collections.singletonList("js"); }

                        @Override
                        public CharSequence getText(String assetName) { return "js".equals(assetName) ? js : null; }
                    });
                }
            }
        });
    }

    public static class Builder {
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;

        public Builder(Context context, String adUnitId) { }

        public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            this.loadedListener = loadedListener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
