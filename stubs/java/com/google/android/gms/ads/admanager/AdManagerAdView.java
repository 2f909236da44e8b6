// Stand-in for the Google Mobile Ads SDK: a banner view; every request ends in no fill unless MobileAds.testBannerFill is set by a test.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class AdManagerAdView extends FrameLayout {
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) { this.adSizes = adSizes; }

    public AdSize getAdSize() { return adSizes == null || adSizes.length == 0 ? null : adSizes[0]; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void pause() { }

    public void resume() { }

    // A destroyed banner reports no more results.
    public void destroy() { adListener = null; }

    // The result is posted on the main thread: no fill, or loaded when a test set MobileAds.testBannerFill.
    public void loadAd(AdManagerAdRequest request) {
        // Ad unit id and sizes are not checked here; the SDK throws when they are unset at loadAd.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                if (MobileAds.testBannerFill) {
                    // A filled banner takes its size.
                    setMinimumWidth(Math.round(getAdSize().getWidth() * getResources().getDisplayMetrics().density));
                    setMinimumHeight(getAdSize().getHeightInPixels(getContext()));
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(new LoadAdError());
                }
            }
        });
    }
}
