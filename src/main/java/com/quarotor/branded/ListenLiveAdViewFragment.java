/*
 * Hosts one Google ad-manager banner for the listen-live screen. onCreateView creates the ad view
 * in code, picks a leaderboard or banner size from the tablet flag, and adds it to the container.
 * It then installs a listener that shows the view on load and hides it on failure, and requests
 * the first ad through refreshAd(0). refreshAd builds a request with "pos" targeting and location
 * and passes it to Utility.loadDFPRequest. onDestroy destroys the ad view.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ListenLiveAdViewFragment extends Fragment {
    /**
     * Always sent as the second "pos" value, after the size-specific slot.
     */
    private final static String additionalDFPTargeting = "bottomapp320";

    private View parentView;
    private AdManagerAdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);

        parentView = inflater.inflate(R.layout.list_row_ad_listen_live, container, false);

        FrameLayout adContainer = parentView.findViewById(R.id.adViewContainer);
        // adView is assigned here, so refreshAd does nothing for any call made before
        // onCreateView.
        adView = new AdManagerAdView(this.getActivity());
        if(isTablet) {
            adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            adView.setAdSizes(AdSize.BANNER);
        }
        adView.setAdUnitId(Utility.buildDFPPath("listen-live", this.getActivity()));
        adContainer.addView(adView);

        // The listener only toggles visibility; a failed load leaves the slot GONE until a later
        // successful load makes it VISIBLE again.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        // The row id is only written to the debug log, so 0 simply marks the initial load.
        refreshAd(0);

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) { }

    public void refreshAd(final int rowId) {
        // Skips silently until the view exists and the fragment is attached, because
        // getResources() and getActivity() need an attached fragment.
        if(adView != null && this.isAdded()) {
            DebugLog.log(this.getActivity(), "REFRESHED LISTEN LIVE AD " + rowId);

            boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
            // Example: a tablet sends "pos" = ["728a", "bottomapp320"], and a phone sends ["320a",
            // "bottomapp320"].
            String slotSize = "320a";

            if(isTablet) {
                slotSize = "728a";
            }

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

            List<String> slotSizes = new ArrayList<>();
            slotSizes.add(slotSize);
            slotSizes.add(additionalDFPTargeting);

            builder.addCustomTargeting("pos", slotSizes);
            builder.setLocation(Analytics.getInstance(this.getActivity()).locationTargetingForDFP());

            // The request is sent only while an activity is attached.
            if(this.getActivity() != null) {
                Utility.loadDFPRequest(this.getActivity(), builder, adView, "listen-live-adhesion");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view's resources before the fragment itself is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
