package com.quarotor.branded.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.AppHost;
import com.quarotor.branded.ArticleFragment;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.ListenLiveFragment;
import com.quarotor.branded.ListenLiveWidgetFragment;
import com.quarotor.branded.MainFragment;
import com.quarotor.branded.PodcastsFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.WebFragment;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.service.PodcastService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start: the launcher, the link it was opened with, and the routing of links.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String FIRST = "http://www.theriver1005.com/news/first-story/";

    @Before
    public void setUp() throws Exception {
        AppHost.carbon("stubs/carbon/docs");
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static Fragment follow(MainActivity activity, String url) {
        Utility.deepLink(url, "", activity, null);
        AppHost.settle();
        return screen(activity);
    }

    @Test
    public void launcherShowsHomeWithPlayerBar() throws Exception {
        MainActivity activity = AppHost.launch((String) null);
        MainFragment home = (MainFragment) screen(activity);
        assertEquals(View.VISIBLE, home.listenLiveView.getVisibility());
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.listenLiveView) instanceof ListenLiveWidgetFragment);
        assertEquals("The River 100.5", activity.getTitle().toString());
    }

    @Test
    public void deepLinkOpensItsArticle() throws Exception {
        MainActivity activity = AppHost.launch(FIRST);
        assertEquals(FIRST, activity.deepLinkURL);
        assertTrue(screen(activity) instanceof ArticleFragment);
    }

    @Test
    public void tappedPushPayloadOpensItsUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("com.parse.Data", "{\"alert\":\"News\",\"url\":\"" + FIRST + "\"}");
        MainActivity activity = AppHost.launch(intent);
        assertTrue(screen(activity) instanceof ArticleFragment);
    }

    @Test
    public void pendingLinkIsFollowedOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", 0).edit().putString("pendingDeepLinkURL", FIRST).commit();
        MainActivity activity = AppHost.launch((String) null);
        assertTrue(screen(activity) instanceof ArticleFragment);
        assertFalse(activity.getSharedPreferences("com.quarotor.branded", 0).contains("pendingDeepLinkURL"));
    }

    @Test
    public void appLinksReachTheirScreens() throws Exception {
        MainActivity activity = AppHost.launch((String) null);
        assertTrue(follow(activity, "app://listenlive") instanceof ListenLiveFragment);
        assertTrue(follow(activity, "app://podcasts") instanceof PodcastsFragment);
        assertNull(BrandedApplication.getContext().getSelectedPodcast());

        assertTrue(follow(activity, "app://podcasts/?playlistId=morning-show&itemId=ms-1") instanceof PodcastsFragment);
        assertEquals("Episode 1", BrandedApplication.getContext().getSelectedPodcast().getTitle());
        Intent service = shadowOf(activity).getNextStartedService();
        while (service != null && !PodcastService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(activity).getNextStartedService();
        }
        assertNotNull(service);
        assertEquals("com.quarotor.theriver1005.ACTION_PLAYER_PLAY", service.getAction());

        Fragment before = screen(activity);
        assertTrue(follow(activity, "app://unknown") == before);
        assertTrue(follow(activity, "https://www.example.com/page") instanceof WebFragment);
    }

    @Test
    public void versionCompareOrdersDottedNumbers() {
        assertTrue(Utility.versionCompare("2.3.1", "2.4") < 0);
        assertTrue(Utility.versionCompare("2.10", "2.9") > 0);
        assertEquals(0, Utility.versionCompare("2.3", "2.3.0"));
    }
}
