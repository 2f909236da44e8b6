/*
 * Adds three Google Ad Manager placements to a list-based fragment: a bottom banner that is built
 * once and sent a new request on each load call, a full-screen prestitial shown in
 * MobilePrestitialActivity, and an anchored unit hosted as a child AnchoredUnitFragment. The
 * prestitial and the anchored unit both read the "js" text asset of a custom native template and
 * pass it on under the "nativeAdContent" key. The anchored unit reports close, collapse and expand
 * back through the AnchoredUnitCallback methods. Those methods resize the container on the UI
 * thread and set the list's bottom padding while keeping its saved top padding. The banner is
 * paused, resumed and destroyed with the fragment's lifecycle.
 */
package com.quarotor.branded;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.MobilePrestitialActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Setting;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Loads the bottom banner, mobile prestitial and anchored unit ads for a fragment
public class BrandedMobileAdFragment extends BrandedFragment implements AnchoredUnitFragment.AnchoredUnitCallback {

    /**
     * Prefix of the ad path given to Utility.loadDFPRequest; the banner appends "-adhesion", so a
     * subclass value of "categories" becomes "categories-adhesion".
     */
    public String dfpPathSuffix = "";

    // Layout Elements
    public ListView listView;
    /**
     * Grey wrapper that holds the banner at the bottom of mainView; it is created together with
     * bottomBannerView on the first loadBottomBanner call.
     */
    public RelativeLayout bottomBannerViewContainer = null;
    /**
     * Null until the first loadBottomBanner call. Once it is set, later calls skip building a
     * second banner and listener, and the lifecycle overrides use it to pause, resume and destroy.
     */
    public AdManagerAdView bottomBannerView = null;
    /**
     * Looked up in loadAnchoredUnit. showAnchoredUnit does nothing while it is null, and the
     * close, collapse and expand handlers need it to be set already.
     */
    public FrameLayout anchoredUnitView = null;
    // DFP AnchoredUnit Objects
    public AnchoredUnitFragment auFragment = null;
    public boolean anchoredUnitExpandedUponScrolling = false;
    /**
     * Top padding of listView, saved before the banner or anchored unit changes the bottom
     * padding, so every later setPadding call leaves the top edge where it was.
     */
    private int listViewTopPadding;
    // DFP Targeting
    private List<String> additionalDFPTargetingBottom = new ArrayList<String>(Arrays.asList("bottomapp320")); // -- additional pos targeting for 320 units


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Setup View
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    ///region GAM

    // Load bottom banner ad (leaderboard on tablets, banner on phones).
    public void loadBottomBanner(String adUnitID, final View view) {
        // Boolean resource chosen by device configuration; it picks both the ad size and the
        // "728a" or "320a" position value sent with the request.
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // Initialize the banner ad.
        if (this.bottomBannerView == null) {
            bottomBannerView = new AdManagerAdView(getActivity());
            
            // Tablets get the 728x90 leaderboard size and phones the 320x50 banner size.
            if (isTablet) {
                this.bottomBannerView.setAdSizes(AdSize.LEADERBOARD);
            } else {
                this.bottomBannerView.setAdSizes(AdSize.BANNER);
            }

            // Set only when the banner is created. Later calls with a different adUnitID keep the
            // first unit, because this whole block is skipped once bottomBannerView exists.
            this.bottomBannerView.setAdUnitId(adUnitID);

            // Setup container for the banner view
            bottomBannerViewContainer = new RelativeLayout(getActivity());
            bottomBannerViewContainer.setBackgroundColor(Color.parseColor("#cecece"));

            // The given view must contain a RelativeLayout with id mainView, or the addView call
            // below fails.
            RelativeLayout mainView = view.findViewById(R.id.mainView);
            RelativeLayout.LayoutParams bannerAdLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Fit to bottom:
            bannerAdLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // A MATCH_PARENT width stretches the grey background across the screen, while the ad
            // itself stays centred inside it.
            mainView.addView(bottomBannerViewContainer, bannerAdLP);

            RelativeLayout.LayoutParams adLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Center the ad inside the container
            adLP.addRule(RelativeLayout.CENTER_VERTICAL);
            adLP.addRule(RelativeLayout.CENTER_HORIZONTAL);

            bottomBannerViewContainer.addView(bottomBannerView, adLP);
            // Both callbacks change the list's bottom padding so rows are not left hidden behind
            // the banner. They check isAdded because the ad can answer after the fragment has been
            // detached.
            bottomBannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (isAdded() && getActivity() != null) {
                        System.out.println("320H LOADED!");
                        if (listView != null) {
                            // Re-read the current top padding so the setPadding call below changes
                            // only the bottom edge.
                            listViewTopPadding = listView.getPaddingTop();
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    if (listView != null) {
                                        // The bottom padding is the banner's pixel height plus 10
                                        // dp, which lets the last rows scroll clear of the banner.
                                        listView.setPadding(0, listViewTopPadding, 0,
                                                bottomBannerView.getAdSize().getHeightInPixels(getActivity()) + Utility.pixelsFromDP(getActivity(), 10));
                                    }
                                    if (bottomBannerView != null) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBannerView.getLayoutParams();
                                        // Adds 5 dp of grey above and below the banner inside its
                                        // container.
                                        params.topMargin = Utility.pixelsFromDP(getActivity(), 5);
                                        params.bottomMargin = Utility.pixelsFromDP(getActivity(), 5);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (isAdded() && getActivity() != null) {
                        System.out.println("320H FAILED TO LOAD");
                        if (listView != null) {
                            listViewTopPadding = listView.getPaddingTop();
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null) {
                                    // On failure the bottom padding is reset to zero, so no empty
                                    // gap is left for a banner that never appeared.
                                    listView.setPadding(0, listViewTopPadding, 0, 0);
                                }
                            }
                        });
                    }
                }
            });
        }

        // Runs on every call, including the first, so calling again sends a fresh request to the
        // existing banner.
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        // Add position targeting and location to ads.
        List<String> targeting = new ArrayList<>();
        if (isTablet) targeting.add("728a");
        else targeting.add("320a");

        // On a phone the pos values become ["320a", "bottomapp320"], and on a tablet ["728a",
        // "bottomapp320"].
        targeting.addAll(additionalDFPTargetingBottom);
        builder.addCustomTargeting("pos", targeting);
        builder.setLocation(Analytics.getInstance(this.getActivity()).locationTargetingForDFP());

        // getActivity() returns null once the fragment is detached, and the request is skipped in
        // that case.
        if (this.getActivity() != null) {
            Utility.loadDFPRequest(this.getActivity(), builder, bottomBannerView, dfpPathSuffix + "-adhesion");
        }
    }

    /**
     * Requests a custom native template ad for a full-screen prestitial, but only on every Nth
     * call, with N read from the mpAdRefresh Setting row in Realm. The counters live on the host
     * activity, so the host must be a MainActivity or the casts below throw.
     */
    public void loadMobilePrestitial(Realm realm, String adUnitID) {
        // Setup loader and request ad
        AdLoader.Builder nativeAdBuilder = new AdLoader.Builder(getActivity(), adUnitID);
        // Each loaded template is scanned for an asset named "js". That asset's text is the only
        // content used, and it is handed to showMobilePrestitial.
        AdLoader adLoader = nativeAdBuilder.forCustomTemplateAd("10042145", new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {

            @Override
            public void onCustomTemplateAdLoaded(NativeCustomTemplateAd customTemplateAd) {
                for (int i = 0; i < customTemplateAd.getAvailableAssetNames().size(); i++) {
                    if (customTemplateAd.getAvailableAssetNames().get(i).equals("js")) {
                        String nativeAdContent = customTemplateAd.getText("js").toString();
                        showMobilePrestitial(nativeAdContent);
                    }
                }
            }

        }, new NativeCustomTemplateAd.OnCustomClickListener() {
            // Custom clicks are received but not acted on.
            @Override
            public void onCustomClick(NativeCustomTemplateAd customTemplateAd, String s) {
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();


        // The ad is requested only every "mpAdRefresh" navigations.
        RealmResults<Setting> mpAdRefreshList = realm.where(Setting.class).equalTo("settingName", "mpAdRefresh").findAll();
        // Only a single, non-empty setting row changes the interval; zero rows or several rows
        // leave the previous value. A non-numeric value makes Integer.parseInt throw.
        if (mpAdRefreshList.size() == 1 && !mpAdRefreshList.first().getSettingValue().isEmpty()) {
            ((MainActivity)getActivity()).mobilePrestitialAdRefresh = Integer.parseInt(mpAdRefreshList.first().getSettingValue());
        }
        ((MainActivity)getActivity()).mobilePrestitialNavCount++;
        // The counter lives on MainActivity so it persists across fragments; the ad is requested
        // when it reaches the interval, then it restarts at 0. With an interval of 3, the third,
        // sixth and later multiples of three navigations request an ad. An interval of 0 or less (the
        // default, kept when mpAdRefresh is missing or empty) requests none.
        if (((MainActivity)getActivity()).mobilePrestitialAdRefresh > 0 && ((MainActivity)getActivity()).mobilePrestitialNavCount >= ((MainActivity)getActivity()).mobilePrestitialAdRefresh){
            ((MainActivity)getActivity()).mobilePrestitialNavCount = 0;

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            // Add location to ads.
            builder.setLocation(Analytics.getInstance(this.getActivity()).locationTargetingForDFP());

            // The loader is built on every call, but only this call sends a request, so skipped
            // navigations cost no network traffic.
            adLoader.loadAd(builder.build());
        }
    }


    /**
     * Unlike the prestitial, the anchored unit is requested on every call, with location targeting
     * only.
     */
    public void loadAnchoredUnit(View view, String adUnitID) {
        // The view must contain a container with id anchoredUnitView; otherwise the field stays
        // null and showAnchoredUnit ignores the loaded ad.
        this.anchoredUnitView = view.findViewById(R.id.anchoredUnitView);

        // Setup loader and request ad
        AdLoader.Builder nativeAdBuilder = new AdLoader.Builder(getActivity(), adUnitID);
        AdLoader adLoader = nativeAdBuilder.forCustomTemplateAd("10042265", new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {

            @Override
            public void onCustomTemplateAdLoaded(NativeCustomTemplateAd customTemplateAd) {
                for (int i = 0; i < customTemplateAd.getAvailableAssetNames().size(); i++) {
                    if (customTemplateAd.getAvailableAssetNames().get(i).equals("js")) {
                        String nativeAdContent = customTemplateAd.getText("js").toString();
                        showAnchoredUnit(nativeAdContent);
                    }
                }
            }

        }, new NativeCustomTemplateAd.OnCustomClickListener() {
            @Override
            public void onCustomClick(NativeCustomTemplateAd customTemplateAd, String s) {
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        // Add location to ads.
        builder.setLocation(Analytics.getInstance(this.getActivity()).locationTargetingForDFP());

        adLoader.loadAd(builder.build());
    }

    /**
     * Starts MobilePrestitialActivity with the script text as the "nativeAdContent" extra. It is
     * skipped when the fragment is no longer added, since startActivity needs an attached host.
     */
    public void showMobilePrestitial(String nativeAdContent) {
        if (isAdded()) {
            Intent intent = new Intent(getActivity(), MobilePrestitialActivity.class);

            Bundle extras = new Bundle();
            extras.putString("nativeAdContent", nativeAdContent);

            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    public void showAnchoredUnit(String nativeAdContent) {
        if (isAdded() && anchoredUnitView != null) {
            if (listView != null) {
                // Saved here so that the collapse, expand and close handlers can restore the same
                // top padding later.
                listViewTopPadding = listView.getPaddingTop();
            }

            // Using the child fragment manager ties the unit's lifetime to this fragment. replace
            // swaps out any unit left in the container by an earlier load.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();


            this.auFragment = new AnchoredUnitFragment();
            Bundle extras = new Bundle();
            extras.putString("nativeAdContent", nativeAdContent);
            this.auFragment.setArguments(extras);
            ft.replace(R.id.anchoredUnitView, this.auFragment);
            // commitAllowingStateLoss lets the transaction go through when the ad arrives after
            // state has been saved, a case in which commit would throw.
            ft.commitAllowingStateLoss();

            // Keep container minimal until the ad reports its size
            ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
            params.height = 1;
            anchoredUnitView.setLayoutParams(params);
        }

    }

    public void anchoredUnitClosed() {
        // Posts to the UI thread so the view and fragment changes happen there, whichever thread
        // the callback arrives on. Sets the container's height to zero, removes the child fragment
        // and any leftover views, and clears the list's bottom padding.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide the container
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                params.height = 0;
                anchoredUnitView.setLayoutParams(params);

                // remove auFragment from container
                FragmentManager fragmentManager = getChildFragmentManager();
                if (auFragment != null) {
                    // auFragment keeps its reference after removal; the next showAnchoredUnit call
                    // overwrites it.
                    fragmentManager.beginTransaction().remove(auFragment).commitAllowingStateLoss();
                }
                anchoredUnitView.removeAllViews();

                // Set back the padding
                if (listView != null) {
                    // Restores the top padding saved in showAnchoredUnit and drops the bottom
                    // padding to zero.
                    listView.setPadding(0, listViewTopPadding, 0, 0);
                }

            }
        });
    }

    /**
     * height is in dp. The container height and the list's bottom padding are both set to the same
     * converted value, so the list ends just above the collapsed unit.
     */
    public void anchoredUnitCollapsed(final int height) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adjust height
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                params.height = Utility.pixelsFromDP(getActivity(), height);
                anchoredUnitView.setLayoutParams(params);
                // Set back the padding
                if (listView != null) {
                    listView.setPadding(0, listViewTopPadding, 0, Utility.pixelsFromDP(getActivity(), height));
                }
            }

        });
    }

    /**
     * Same steps as anchoredUnitCollapsed, applied with the expanded height.
     */
    public void anchoredUnitExpanded(final int height) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adjust height
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                params.height = Utility.pixelsFromDP(getActivity(), height);
                anchoredUnitView.setLayoutParams(params);
                // Set back the padding
                if (listView != null) {
                    listView.setPadding(0, listViewTopPadding, 0, Utility.pixelsFromDP(getActivity(), height));
                }
            }

        });
    }

    // AnchoredUnitCallback methods
    @Override
    public void adClosed() {
        // The AnchoredUnitCallback methods delegate to the public anchoredUnit methods, which do
        // the UI-thread work.
        this.anchoredUnitClosed();
    }

    @Override
    public void adCollapsed(final int height) {
        this.anchoredUnitCollapsed(height);
    }

    @Override
    public void adExpanded(final int height) {
        this.anchoredUnitExpanded(height);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are forwarded so the banner is active only while the fragment is in the
        // foreground.
        if (bottomBannerView != null) {
            bottomBannerView.resume();
        }
    }

    @Override
    public void onPause() {
        if (bottomBannerView != null) {
            bottomBannerView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bottomBannerView != null) {
            // Releases the banner created in loadBottomBanner before the fragment itself is
            // destroyed.
            bottomBannerView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved.
    }

    ///endregion
}
