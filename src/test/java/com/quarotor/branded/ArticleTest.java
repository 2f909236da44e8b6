/*
 * Robolectric tests, run on SDK 35, of the article screen reached by deep links to the test site.
 * They read the WebView's loaded HTML and appended content and follow its links through the
 * WebViewClient's shouldOverrideUrlLoading. They also drive the "Android" JavaScript bridge
 * directly. Checks cover next articles appended while scrolling, pull-to-refresh, no-network and
 * failed-download paths, galleries, poll votes recorded in carbon.votes, pano and external link
 * intents, sharing, and Realm-backed saving with Parse users. Several tests continue from one
 * article to another on the running app.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarotor.branded.activity.PanoActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.SavedArticle;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ArticleTest extends ScreenTestBase {

    private WebView webView() {
        // The WebView is looked up on each call, because the screen changes as tests navigate.
        return screen().getView().findViewById(R.id.webView);
    }

    private void open(String path, String text) {
        launch();
        go(path, text);
    }

    /** Scrolls the page on, a pixel at a time from y[0], until text is appended. */
    private void scrollUntil(int[] y, String text) {
        // y is shared between calls, so each scrollUntil continues from where the previous one
        // stopped; each poll of waitFor scrolls one pixel further.
        waitFor(() -> { webView().scrollTo(0, ++y[0]); return appended(webView()).contains(text); });
    }

    /** Follows a link to an article on the running app and waits for its text. */
    private void go(String path, String text) {
        Utility.deepLink(SITE + path, "", activity, null);
        waitFor(() -> screen() instanceof ArticleFragment && html(webView()).contains(text));
    }

    private static String link(String html, String scheme) {
        Matcher m = Pattern.compile("(" + scheme + "://[^\"]+)").matcher(html);
        // Fails with the scheme as its message when the page has no such link.
        assertTrue(scheme, m.find());
        return m.group(1);
    }

    private boolean follow(String url) {
        // True means the client handled the URL itself rather than letting the WebView load it.
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    @Test
    public void articlePageScrollsIntoNextArticlesAndRefreshes() throws Exception {
        open("/news/first-story/", "The first story of the day.");
        String page = html(webView());
        assertTrue(page.contains("The stage at Summer Fest") && page.contains("MORE LOCAL NEWS") && page.contains("VOTE"));
        assertTrue(page.contains("Slideshow") && page.contains("dfp-anchored") && page.contains("googletag"));

        SwipeRefreshLayout refresh = screen().getView().findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout's listener is private, so it is read by reflection and called as a
        // swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The refresh must load a new document: the wait compares object identity with the last
        // load before the refresh.
        Object before = shadowOf(webView()).getLastLoadDataWithBaseURL();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != before && html(webView()).contains("The first story of the day."));

        // third-story's nextArticles: second-story is appended, first-story becomes the "Next Article" link
        go("/news/third-story/", "The third story of the day.");
        int[] y = {0};
        scrollUntil(y, "The second story of the day.");
        scrollUntil(y, "Next Article");
        assertTrue(appended(webView()).contains("<h2>First Story</h2>"));

        // A next article that fails to download still lets the page end in its link.
        go("/news/fourth-story/", "The fourth story of the day.");
        scrollUntil(y, "<h2>Missing Story</h2>");
    }

    @Test
    public void withoutNetworkThePageSaysSo() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the article screen shows its offline message instead of the
        // story.
        shadowOf(cm).setActiveNetworkInfo(null);
        go("/news/first-story/", "No Internet Connection");
    }

    @Test
    public void otherMethodsAndFailedDownloadsMoveToTheirScreens() {
        launch();
        // Each of the three paths lands on the screen type asserted next; the missing article ends
        // on a WebFragment.
        Utility.deepLink(SITE + "/news/contest-rules/", "", activity, null);
        waitFor(() -> screen() instanceof WebFragment);
        Utility.deepLink(SITE + "/category/local-news/", "", activity, null);
        waitFor(() -> screen() instanceof CategoryFragment);
        Utility.deepLink(SITE + "/news/missing/", "", activity, null);
        waitFor(() -> screen() instanceof WebFragment);
    }

    @Test
    public void galleryLinkOpensPagesThatSwitchFullScreen() {
        open("/news/first-story/", "Slideshow");
        assertTrue(follow(link(html(webView()), "gallery")));
        waitFor(() -> screen() instanceof GalleryWidgetFragment && currentPage() != null && currentPage().getView() != null);
        TextView count = currentPage().getView().findViewById(R.id.countTextView);
        TextView caption = currentPage().getView().findViewById(R.id.captionTextView);
        // The first page of the two-image slideshow, with its caption and HTML description.
        assertEquals("Image 1 of 2", count.getText().toString());
        assertEquals("Gates open", caption.getText().toString());
        assertTrue(html(currentPage().getView().findViewById(R.id.webView)).contains("<h2>Day one</h2><p>The crowd arrives.</p>"));
        // isZoomable is private and read by reflection; portrait pages are not zoomable.
        assertFalse((Boolean) ReflectionHelpers.getField(currentPage(), "isZoomable"));

        Fragment portraitPage = currentPage();
        // Tapping the page switches to a new full-screen page fragment, with the action bar hidden
        // and zoom on.
        currentPage().getView().findViewById(R.id.progressBarContainerView).performClick();
        waitFor(() -> currentPage() != null && currentPage() != portraitPage && currentPage().getView() != null);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((Boolean) ReflectionHelpers.getField(currentPage(), "isZoomable"));

        // A phone link in a caption, on a device without a dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView captionView = currentPage().getView().findViewById(R.id.webView);
        assertTrue(shadowOf(captionView).getWebViewClient().shouldOverrideUrlLoading(captionView, "tel:5551234"));

        // A gallery that fails to load takes its spinner down.
        go("/news/fourth-story/", "Lost Photos");
        follow(link(html(webView()), "gallery"));
        // The latest dialog right after the follow is the gallery's spinner.
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor(() -> !spinner.isShowing());
    }

    private Fragment currentPage() {
        // The first resumed child fragment is taken as the visible page; null if none is resumed
        // yet.
        for (Fragment page : screen().getChildFragmentManager().getFragments()) {
            if (page.isResumed()) return page;
        }
        return null;
    }

    @Test
    public void pollVoteShowsTheAnswerAndASecondVoteWaitsForTheDensity() {
        open("/news/first-story/", "VOTE");
        String vote = link(html(webView()), "mediapoll");
        follow(vote);
        waitFor(() -> dialogMessage().startsWith("Thank you for voting!"));
        // The remaining wait shown comes from the poll's density: 1 hour after a first vote. The
        // "again again" wording is matched as displayed.
        assertEquals("Thank you for voting! You may vote again again in: 1 hour(s)", dialogMessage());
        // carbon.votes holds each vote request body; the first sent answer_id 1.
        assertTrue(carbon.votes.get(0).contains("\"answer_id\":\"1\""));

        follow(vote);
        // A second vote within the hour only reports the minutes left, 59 or 60 depending on
        // elapsed time.
        assertTrue(dialogMessage(), dialogMessage().matches("You already voted. You may vote again in: (59|60) minutes"));
        idle();
        // No second request reached the server.
        assertEquals(1, carbon.votes.size());

        // A poll without a density: the answer alone.
        go("/news/fourth-story/", "Food trucks");
        follow(link(html(webView()), "mediapoll"));
        // Without a density the message is the plain thank-you.
        waitFor(() -> carbon.votes.size() == 2 && dialogMessage().startsWith("Thank you"));
        assertEquals("Thank you for voting!", dialogMessage());
    }

    @Test
    public void panoLinkOpensPanoActivity() {
        open("/news/third-story/", "The main stage in 360");
        follow(link(html(webView()), "pano"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanoActivity.class.getName(), intent.getComponent().getClassName());
        // The pano link passes the full image URL on the site as the imageURL extra.
        assertEquals(SITE + "/wp-content/uploads/fest-pano.jpg", intent.getStringExtra("imageURL"));
    }

    @Test
    public void phoneMailSmsAndAdLinksOpenIntentsAndOthersDeepLink() {
        open("/news/first-story/", "The first story of the day.");
        // Each pair is a link and the intent action it must start; the intent's data is the link
        // itself.
        String[][] links = {{"tel:5551234", Intent.ACTION_DIAL}, {"mailto:news@example.com", Intent.ACTION_SENDTO},
                {"sms:5551234", Intent.ACTION_VIEW}, {"https://ad.doubleclick.net/click", Intent.ACTION_VIEW}};
        for (String[] l : links) {
            assertTrue(follow(l[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(l[1], intent.getAction());
            assertEquals(l[0], intent.getDataString());
        }
        // Any other web link opens inside the app on a WebFragment.
        follow("http://www.example.org/page");
        waitFor(() -> screen() instanceof WebFragment);
    }

    @Test
    public void shareAndOpenInBrowser() {
        open("/news/first-story/", "The first story of the day.");
        screen().getView().findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is "Check out: " followed by the article URL.
        assertEquals("Check out: " + SITE + "/news/first-story/", send.getStringExtra(Intent.EXTRA_TEXT));

        screen().getView().findViewById(R.id.openInBrowserButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The browser gets the article URL with ?external=yes appended.
        assertEquals(SITE + "/news/first-story/?external=yes", browser.getDataString());
    }

    private static int savedCount(String url) {
        // Opens its own Realm and closes it after counting, so it can be polled from waitFor.
        Realm realm = Realm.getDefaultInstance();
        int size = realm.where(SavedArticle.class).equalTo("url", url).findAll().size();
        realm.close();
        return size;
    }

    @Test
    public void saveAndUnsaveWithASavedUser() throws Exception {
        ParseUser user = new ParseUser();
        // nanoTime keeps the username unique for each sign-up.
        user.setUsername("reader" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        String url = SITE + "/news/first-story/";
        open("/news/first-story/", "The first story of the day.");
        ImageButton save = screen().getView().findViewById(R.id.saveArticleButton);

        save.performClick();
        assertEquals(activity.getString(R.string.article_saved), ShadowToast.getTextOfLatestToast());
        waitFor(() -> savedCount(url) == 1);
        idle();
        // idle lets the button's icon update before it is compared with the saved drawable.
        assertEquals(R.drawable.fave_icon_saved, shadowOf(save.getDrawable()).getCreatedFromResId());

        save.performClick();
        assertEquals(activity.getString(R.string.article_unsaved), ShadowToast.getTextOfLatestToast());
        // A second click on the same article unsaves it and removes its row.
        waitFor(() -> savedCount(url) == 0);

        // Scrolled on into the next article, the save is that article's.
        go("/news/third-story/", "The third story of the day.");
        int[] y = {0};
        scrollUntil(y, "The second story of the day.");
        webView().scrollTo(0, ++y[0]);
        screen().getView().findViewById(R.id.saveArticleButton).performClick();
        waitFor(() -> savedCount(SITE + "/news/second-story/") == 1);
        Realm realm = Realm.getDefaultInstance();
        // The first-story row was removed above, so the only saved row is the second story's, id
        // 1002.
        assertEquals("1002", realm.where(SavedArticle.class).findAll().first().getId());
        realm.close();
    }

    @Test
    public void saveWithoutUserSignsUpThenReturns() {
        // Logged out, saving must go through account creation first.
        ParseUser.logOut();
        open("/news/first-story/", "The first story of the day.");
        screen().getView().findViewById(R.id.saveArticleButton).performClick();
        waitFor(() -> screen() instanceof AccountCreateFragment && screen().getView() != null);

        screen().getView().findViewById(R.id.signUpButton).performClick();
        // Signing up with empty fields only shows this toast and stays on the form.
        assertEquals("Please fill in your name, email and password.", ShadowToast.getTextOfLatestToast());

        String email = "ann" + System.nanoTime() + "@example.com";
        ((EditText) screen().getView().findViewById(R.id.nameEditText)).setText("Ann Lee");
        ((EditText) screen().getView().findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen().getView().findViewById(R.id.passwordEditText)).setText("secret");
        screen().getView().findViewById(R.id.signUpButton).performClick();
        waitFor(() -> screen() instanceof ArticleFragment);
        // After sign-up the app returns to the article with a valid user whose username is the
        // email.
        assertTrue(Utility.isValidUser());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void sweepsDetailsAreSavedOnAnAnonymousUserOnlyWhenChanged() throws Exception {
        ParseUser.logOut();
        open("/news/first-story/", "The first story of the day.");
        ArticleFragment.WebAppInterface bridge = (ArticleFragment.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");

        // The page's script calls in on the bridge's own thread.
        Thread script = new Thread(() -> bridge.updateUserInfo("{\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"zipcode\":\"12345\"}"));
        script.start();
        // join makes sure the call has finished before idle runs the work it queued.
        script.join();
        idle();
        assertEquals(activity.getString(R.string.sweeps_user_info), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Utility.isValidUser() && "Ann Lee".equals(ParseUser.getCurrentUser().getString("name")));
        assertEquals("12345", ParseUser.getCurrentUser().getString("zip"));
        assertEquals("ann@example.com", ParseInstallation.getCurrentInstallation().getString("emailAddress"));

        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only case differs from the saved values, so no new dialog is shown.
        bridge.updateUserInfo("{\"name\":\"ANN LEE\",\"email\":\"Ann@Example.com\"}");
        idle();
        assertSame(asked, ShadowDialog.getLatestDialog());
        // A changed zip counts as a change and asks again with a new dialog.
        bridge.updateUserInfo("{\"name\":\"Ann Lee\",\"zipcode\":\"54321\"}");
        idle();
        assertNotSame(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void podcastBridgePlaysThatPodcast() {
        open("/news/first-story/", "The first story of the day.");
        ArticleFragment.WebAppInterface bridge = (ArticleFragment.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
        // The JSON names a playlist and an item; the podcast is selected and PodcastService is
        // started with the play action.
        bridge.launchPodcastPlayer("{\"playlistId\":\"morning-show\",\"itemId\":\"ms-1\"}");
        waitFor(() -> screen() instanceof PodcastsFragment);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.quarotor.theriver1005.ACTION_PLAYER_PLAY", service.getAction());
        // The selected podcast's URL is the item's mp3 on the site.
        assertEquals(SITE + "/podcasts/ms-1.mp3", BrandedApplication.getContext().getSelectedPodcast().getPodcastURL());
    }
}
