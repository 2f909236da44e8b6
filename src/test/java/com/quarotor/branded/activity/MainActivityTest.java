/*
 * Each test launches MainActivity through AppHost with a link, a Parse push payload, a pending
 * link in shared preferences, or nothing, and then checks which fragment the container shows.
 * follow() routes further links through Utility.deepLink and settles, so one activity can visit
 * several routes in turn. Podcast links also start PodcastService, which the tests find by
 * scanning the started services. One test runs that service itself and then checks the home player
 * bar after going back. The last test calls Utility.versionCompare directly.
 */
package com.quarotor.branded.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.AppHost;
import com.quarotor.branded.ArticleFragment;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.CategoryFragment;
import com.quarotor.branded.ListenLiveFragment;
import com.quarotor.branded.ListenLiveWidgetFragment;
import com.quarotor.branded.MainFragment;
import com.quarotor.branded.PodcastsFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.ScreenTestBase;
import com.quarotor.branded.WebFragment;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.service.PodcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The app's start: the launcher, the link it was opened with, and the routing of links.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestBase {

    private static final String FIRST = "http://www.theriver1005.com/news/first-story/";

    private Fragment follow(String url) {
        // Passes an empty string and null for deepLink's last arguments; the screen is read only
        // after settling.
        Utility.deepLink(url, "", activity, null);
        AppHost.settle();
        return screen();
    }

    @Test
    public void launcherShowsHomeWithPlayerBar() throws Exception {
        activity = AppHost.launch((String) null);
        MainFragment home = (MainFragment) screen();
        // The player bar is visible and hosts a ListenLiveWidgetFragment as a child fragment of
        // home.
        assertEquals(View.VISIBLE, home.listenLiveView.getVisibility());
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.listenLiveView) instanceof ListenLiveWidgetFragment);
        assertEquals("The River 100.5", activity.getTitle().toString());
    }

    @Test
    public void deepLinkOpensItsArticle() throws Exception {
        activity = AppHost.launch(FIRST);
        // The launch link is kept on the activity in deepLinkURL.
        assertEquals(FIRST, activity.deepLinkURL);
        assertTrue(screen() instanceof ArticleFragment);
    }

    @Test
    public void tappedPushPayloadOpensItsUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // com.parse.Data holds the push JSON as a string, and its url field is the link to follow.
        // ParseReceiverTest reads the same extra from a tapped notification.
        intent.putExtra("com.parse.Data", "{\"alert\":\"News\",\"url\":\"" + FIRST + "\"}");
        activity = AppHost.launch(intent);
        assertTrue(screen() instanceof ArticleFragment);
    }

    @Test
    public void pendingLinkIsFollowedOnce() throws Exception {
        // commit() writes synchronously, so the value is stored before the launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", 0).edit().putString("pendingDeepLinkURL", FIRST).commit();
        activity = AppHost.launch((String) null);
        assertTrue(screen() instanceof ArticleFragment);
        // Removing the key after following the link keeps a later launch from opening it again.
        assertFalse(activity.getSharedPreferences("com.quarotor.branded", 0).contains("pendingDeepLinkURL"));
    }

    @Test
    public void appLinksReachTheirScreens() throws Exception {
        activity = AppHost.launch((String) null);
        assertTrue(follow("app://listenlive") instanceof ListenLiveFragment);
        assertTrue(follow("app://podcasts") instanceof PodcastsFragment);
        // A podcasts link without parameters leaves no podcast selected.
        assertNull(BrandedApplication.getContext().getSelectedPodcast());

        // playlistId and itemId pick episode ms-1 of the morning-show playlist, which becomes the
        // selected podcast.
        assertTrue(follow("app://podcasts/?playlistId=morning-show&itemId=ms-1") instanceof PodcastsFragment);
        assertEquals("Episode 1", BrandedApplication.getContext().getSelectedPodcast().getTitle());
        Intent service = shadowOf(activity).getNextStartedService();
        // Other services may have started first; the loop stops at the first PodcastService
        // intent, or at null when the queue runs out.
        while (service != null && !PodcastService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(activity).getNextStartedService();
        }
        assertNotNull(service);
        // Playback is requested through the intent's action string.
        assertEquals("com.quarotor.theriver1005.ACTION_PLAYER_PLAY", service.getAction());

        Fragment before = screen();
        assertTrue(follow("app://unknown") == before);
        // An ordinary web address opens in a WebFragment.
        assertTrue(follow("https://www.example.com/page") instanceof WebFragment);
    }

    @Test
    public void backShowsHomeWithItsTitleAndThePlayerBarsCurrentState() throws Exception {
        launch();
        MainFragment home = (MainFragment) screen();
        // Waits until the player bar's child fragment exists, so that it is there to pick up the
        // podcast's state.
        waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.listenLiveView) != null);
        // Registers the episode's mp3 with ShadowMediaPlayer, with a duration of 600000 ms and no
        // preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.theriver1005.com/podcasts/ms-1.mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        follow("app://podcasts/?playlistId=morning-show&itemId=ms-1");
        assertEquals("Podcasts", activity.getTitle().toString());
        Intent service = shadowOf(activity).getNextStartedService();
        // Unlike the scan above, this one has no null check, so it requires a PodcastService
        // intent to be queued.
        while (!PodcastService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(activity).getNextStartedService();
        }
        // Robolectric does not run started services by itself; building the service from the
        // captured intent and calling startCommand delivers the play action.
        Robolectric.buildService(PodcastService.class, service).create().startCommand(0, 0);

        activity.onBackPressed();
        AppHost.settle();
        // Back returns to the same MainFragment instance, not to a new one.
        assertSame(home, screen());
        assertEquals("The River 100.5", activity.getTitle().toString());
        // Shows the show name and the episode title uppercased and joined by ": ".
        assertEquals("THE MORNING SHOW: EPISODE 1", ((TextView) home.listenLiveView.findViewById(R.id.onAirTextView)).getText().toString());
    }

    @Test
    public void recreatedActivityKeepsTheShownScreenAndDoesNotFollowTheLinkAgain() throws Exception {
        activity = AppHost.launch("http://www.theriver1005.com/category/local-news/");
        waitFor(() -> screen() instanceof CategoryFragment);
        // After recreation the category screen comes back with its single back-stack entry, so the
        // launch link was not followed a second time.
        activity = AppHost.recreate();
        assertEquals("http://www.theriver1005.com/category/local-news/", ((CategoryFragment) screen()).requestUrl);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        AppHost.settle();
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void coldStartOnListenLiveShowsTheHomePagesOnAirName() throws Exception {
        activity = AppHost.launch("app://listenlive");
        TextView onAir = screen().getView().findViewById(R.id.onAirTextView);
        // Fails with "timed out" unless the uppercased on-air name appears.
        waitFor(() -> "THE MORNING SHOW".equals(onAir.getText().toString()));
    }

    @Test
    public void versionCompareOrdersDottedNumbers() {
        // Dotted parts compare as numbers: 3 < 4, and 10 > 9 rather than the other way round as
        // text would give. A missing part counts as 0, so "2.3" equals "2.3.0".
        assertTrue(Utility.versionCompare("2.3.1", "2.4") < 0);
        assertTrue(Utility.versionCompare("2.10", "2.9") > 0);
        assertEquals(0, Utility.versionCompare("2.3", "2.3.0"));
    }
}
