/*
 * Robolectric tests, run on SDK 35, of where ads appear and how the screens make room for them.
 * They use ScreenTestBase's helpers to launch the app, reach screens by deep link, and wait for
 * conditions. Static switches on MobileAds choose whether a banner fills and what HTML template a
 * web ad gets, and they are reset after each test. The tests cover the home bottom banner's list
 * padding, a prestitial on every third navigation unless its interval setting is empty, the
 * anchored unit's resizing through its JavaScript interface, and the Listen Live banner's
 * visibility.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.quarotor.branded.activity.MobilePrestitialActivity;
import com.quarotor.branded.helper.Utility;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdsTest extends ScreenTestBase {

    /**
     * The switches are static, so they would otherwise leak into later tests in the same JVM.
     */
    @After
    public void noFill() {
        MobileAds.testBannerFill = false;
        MobileAds.testTemplateJs = null;
    }

    /** Opens a category screen, one more navigation for the prestitial counter. */
    private void openCategory() {
        // The previous screen is kept so that, when a category screen is already showing, the wait
        // only ends on the newly opened one.
        Object previous = screen();
        Utility.deepLink(SITE + "/category/local-news/", "", activity, null);
        waitFor(() -> screen() != previous && screen() instanceof CategoryFragment && screen().isResumed());
        idle();
    }

    /**
     * Converts dp to pixels for the activity's density, as the layout code's expected values are
     * in pixels.
     */
    private int px(int dp) {
        return Utility.pixelsFromDP(activity, dp);
    }

    @Test
    public void bottomBannerPadsTheListOnLoadLeavesThePlayerBarFreeAndNotOnFailure() {
        MobileAds.testBannerFill = true;
        launch();
        VerticalFragment home = (VerticalFragment) screen();
        assertTrue(home.bottomBannerView.getAdUnitId().contains("/brandedApp/"));
        // The banner container sits directly in the fragment's mainView.
        assertEquals(home.getView().findViewById(R.id.mainView), home.bottomBannerViewContainer.getParent());
        // A loaded banner pads the list bottom by the 50 dp banner plus 10 dp.
        waitFor(() -> home.listView.getPaddingBottom() == px(50) + px(10));
        waitFor(() -> home.listenLiveView.getHeight() > 0);
        Rect bar = new Rect();
        Rect banner = new Rect();
        assertTrue(home.listenLiveView.getGlobalVisibleRect(bar));
        assertTrue(home.bottomBannerViewContainer.getGlobalVisibleRect(banner));
        // The Listen Live bar and the banner must not overlap on screen; the message shows both
        // rectangles if they do.
        assertFalse(bar + " under " + banner, Rect.intersects(bar, banner));
        // The bar's button must still take a click and open Listen Live.
        home.listenLiveView.findViewById(R.id.listenNowButton).performClick();
        waitFor(() -> screen() instanceof ListenLiveFragment);

        MobileAds.testBannerFill = false;
        // With fill off, reloading the same unit fails and the list's bottom padding returns to 0.
        home.loadBottomBanner(home.bottomBannerView.getAdUnitId(), home.getView());
        waitFor(() -> home.listView.getPaddingBottom() == 0);
    }

    @Test
    public void everyThirdNavigationShowsTheDeliveredPrestitial() {
        MobileAds.testTemplateJs = "<p>Prestitial ad</p>";
        launch();
        // Counting starts at 2, so the first category opened is the second navigation; no
        // prestitial starts then, and one starts on the third.
        for (int navigation = 2; navigation <= 3; navigation++) {
            openCategory();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (navigation < 3) {
                assertNull(started);
            } else {
                assertEquals(MobilePrestitialActivity.class.getName(), started.getComponent().getClassName());
                // The counter is back to 0 once the prestitial is launched.
                assertEquals(0, activity.mobilePrestitialNavCount);
                // The started intent is used to build the ad activity, so it receives the same
                // extras.
                ActivityController<MobilePrestitialActivity> ad = Robolectric.buildActivity(MobilePrestitialActivity.class, started).setup();
                assertTrue(html(ad.get().findViewById(R.id.webView)).contains("<p>Prestitial ad</p>"));
                // The close button finishes the ad activity.
                ad.get().findViewById(R.id.closeButton).performClick();
                assertTrue(ad.get().isFinishing());
            }
        }
    }

    @Test
    public void emptyPrestitialIntervalShowsNoPrestitial() throws Exception {
        MobileAds.testTemplateJs = "<p>Prestitial ad</p>";
        String settings = new String(Files.readAllBytes(Paths.get("stubs/carbon/docs/app/settings.json")));
        // Every settingValue of exactly "3" in the stub settings becomes empty; with that interval
        // no prestitial appears even after the third navigation.
        serveDocsWith("app/settings.json", settings.replace("\"settingValue\": \"3\"", "\"settingValue\": \"\""));
        launch();
        // Navigations 2 to 4, which include the third that would show one with interval 3.
        for (int navigation = 2; navigation <= 4; navigation++) {
            openCategory();
        }
        assertEquals(0, activity.mobilePrestitialAdRefresh);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anchoredUnitResizesOnExpandCollapseAndClose() {
        // The template's div calls the same interface method the test calls directly below.
        MobileAds.testTemplateJs = "<div onclick='AnchoredUnit.adExpanded(250)'>Anchored ad</div>";
        launch();
        VerticalFragment home = (VerticalFragment) screen();
        waitFor(() -> home.auFragment != null && home.auFragment.getView() != null);
        WebView page = home.auFragment.getView().findViewById(R.id.webView);
        assertTrue(html(page).contains("Anchored ad"));
        // Before any callback the anchored slot's layout height is 1.
        assertEquals(1, home.anchoredUnitView.getLayoutParams().height);
        AnchoredUnitFragment.AnchoredUnitInterface js = (AnchoredUnitFragment.AnchoredUnitInterface) shadowOf(page).getJavascriptInterface("AnchoredUnit");

        // idle runs queued main-thread work before the layout is checked.
        js.adExpanded(250);
        idle();
        assertEquals(px(250), home.anchoredUnitView.getLayoutParams().height);
        // The list's bottom padding follows the unit's height, in pixels: 250 dp expanded, 90 dp
        // collapsed.
        assertEquals(px(250), home.listView.getPaddingBottom());
        js.adCollapsed(90);
        idle();
        assertEquals(px(90), home.anchoredUnitView.getLayoutParams().height);
        assertEquals(px(90), home.listView.getPaddingBottom());
        js.adClosed();
        idle();
        // Closing collapses the slot to 0 and removes its child views.
        assertEquals(0, home.anchoredUnitView.getLayoutParams().height);
        assertEquals(0, home.anchoredUnitView.getChildCount());
    }

    @Test
    public void listenLiveBannerShowsOnLoadAndHidesOnFailure() {
        launch();
        Utility.deepLink("app://listenlive", "", activity, null);
        waitFor(() -> screen() instanceof ListenLiveFragment && adFragment() != null && adFragment().getView() != null);
        View adView = ((android.view.ViewGroup) adFragment().getView().findViewById(R.id.adViewContainer)).getChildAt(0);
        // By default banners do not fill, so the ad view ends hidden.
        waitFor(() -> adView.getVisibility() == View.GONE);

        MobileAds.testBannerFill = true;
        // With fill on, a refresh shows the same view.
        adFragment().refreshAd(1);
        waitFor(() -> adView.getVisibility() == View.VISIBLE);
    }

    private ListenLiveAdViewFragment adFragment() {
        // The ad fragment sits in the listenLiveAdSlot container of the current screen's child
        // fragments.
        return (ListenLiveAdViewFragment) screen().getChildFragmentManager().findFragmentById(R.id.listenLiveAdSlot);
    }
}
