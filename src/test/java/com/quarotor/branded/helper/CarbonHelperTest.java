package com.quarotor.branded.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.volley.Request;
import com.quarotor.branded.R;
import com.quarotor.branded.carbon.CarbonServer;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DeepLinkButton;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.model.Widget;

import io.realm.Realm;
import io.realm.RealmResults;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarbonHelperTest {
    private static final String DOCS = "stubs/carbon/docs/";

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final Realm realm = Realm.getDefaultInstance();

    private static JSONObject doc(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DOCS + path)), "UTF-8"));
    }

    @Test
    public void homePageFromCarbonGivesItsWidgetsAndRows() throws Exception {
        CarbonServer server = CarbonServer.start(DOCS, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        AtomicReference<JSONObject> page = new AtomicReference<>();
        try {
            VolleySingleton.getInstance(activity).addToRequestQueue(new BrandedJsonObjectRequest(activity, Request.Method.GET,
                    activity.getString(R.string.home_url), null, page::set, error -> { }));
            for (int i = 0; i < 100 && page.get() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }

        List<Widget> widgets = CarbonHelper.parsePage(page.get(), realm);

        assertEquals(3, widgets.size());
        assertEquals(Widget.TYPE_DL, widgets.get(0).getType());
        assertEquals(Widget.TYPE_DEEP_LINK_BUTTONS, widgets.get(1).getType());
        assertEquals(Widget.TYPE_ARTICLES, widgets.get(2).getType());
        assertEquals("Latest News", widgets.get(2).getTitle());
        assertEquals("http://www.theriver1005.com/news/second-story/", widgets.get(2).getData().get(1).getUrl());
    }

    @Test
    public void mainArticleWithHeaderFooterAuthorsAndNextArticles() throws Exception {
        ArrayList<NextArticle> nextUrls = new ArrayList<>();
        nextUrls.add(new NextArticle("/old/", "Old", ""));

        Article article = CarbonHelper.parseArticle(doc("news/first-story.json"), true, nextUrls, activity);

        assertEquals("1001", article.getId());
        assertEquals(1714573800000L, article.getDateGMT());
        assertEquals("singlePostImage", article.getPodHeaderType());
        assertEquals("http://www.theriver1005.com/wp-content/uploads/first.jpg", article.getThumbnail());
        assertEquals("The stage at Summer Fest", article.getCaption());
        assertEquals("More local news", new JSONObject(article.getPodFooter()).getJSONObject("data").getString("title"));
        assertEquals("Jane Doe", new JSONArray(article.getAuthors()).getJSONObject(0).getString("name"));
        assertEquals(5, new JSONArray(article.getPodContent()).length());
        assertEquals("-1", article.getZergnetId());
        assertEquals(1, nextUrls.size());
        assertEquals("/news/second-story/", nextUrls.get(0).getUrl());
        assertEquals("http://www.theriver1005.com/wp-content/uploads/second.jpg", nextUrls.get(0).getThumbnail());
    }

    @Test
    public void articleWithoutHeaderFooterAuthorsOrNextArticles() throws Exception {
        ArrayList<NextArticle> nextUrls = new ArrayList<>();
        nextUrls.add(new NextArticle("/kept/", "Kept", ""));
        JSONObject response = new JSONObject("{\"article\": {\"url\": \"/news/bare/\", \"podContent\": []}}");

        Article article = CarbonHelper.parseArticle(response, false, nextUrls, activity);

        assertEquals("http://www.theriver1005.com/news/bare/", article.getUrl());
        assertNull(article.getPodHeaderType());
        assertNull(article.getPodHeader());
        assertNull(article.getPodFooter());
        assertNull(article.getAuthors());
        assertEquals("", article.getTitle());
        assertEquals("", article.getCaption());
        assertEquals("-1", article.getZergnetId());
        assertEquals("/kept/", nextUrls.get(0).getUrl());

        CarbonHelper.parseArticle(response, true, nextUrls, activity);

        assertTrue(nextUrls.isEmpty());
    }

    @Test
    public void onAirInfoReplacesTheOld() throws Exception {
        CarbonHelper.parseOnAirInfo(new JSONObject("{\"onAir\": [{\"name\": \"Old Show\"}]}"), realm);
        OnAir old = realm.where(OnAir.class).findFirst();

        RealmResults<OnAir> onAir = CarbonHelper.parseOnAirInfo(doc("news/first-story.json"), realm);

        assertFalse(old.isValid());
        assertEquals(1, onAir.size());
        assertEquals("The Morning Show", onAir.first().getName());
        assertEquals(1, CarbonHelper.parseOnAirInfo(new JSONObject("{}"), realm).size());
    }

    @Test
    public void carbonURLs() {
        assertEquals("http://www.theriver1005.com/author/jane/", CarbonHelper.parseCarbonURL("/author/jane/", activity));
        assertEquals("http://cdn.theriver1005.com/a.jpg", CarbonHelper.parseCarbonURL("//cdn.theriver1005.com/a.jpg", activity));
        assertEquals("https://example.com/a.jpg", CarbonHelper.parseCarbonURL("https://example.com/a.jpg", activity));
        assertTrue(CarbonHelper.isPageVideos("http://www.theriver1005.com/videos/"));
        assertFalse(CarbonHelper.isPageVideos("http://www.theriver1005.com/category/local-news/"));
    }

    @Test
    public void settingsFillEachTableReplacingOldRows() throws Exception {
        CarbonHelper.importSettings(doc("app/settings.json"), realm);
        CarbonHelper.importSettings(doc("app/settings.json"), realm);

        assertEquals("3", realm.where(Setting.class).equalTo("settingName", "mpAdRefresh").findFirst().getSettingValue());
        assertEquals(4, realm.where(DeepLinkButton.class).findAll().size());
        RealmResults<StreamingPlayer> players = realm.where(StreamingPlayer.class).findAll();
        assertEquals(1, players.size());
        assertEquals("http://www.theriver1005.com/preroll/spot.mp4", players.first().getPreRollURL());
        assertEquals(2, realm.where(PodcastPlaylist.class).findAll().size());
        assertEquals(3, realm.where(Podcast.class).findAll().size());
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", "lb-1").findFirst();
        assertEquals("local-beat", podcast.getPlaylistId());
        assertEquals("Local Beat", podcast.getShow());
        assertEquals(2, realm.where(PodcastPlaylist.class).equalTo("playlistId", "morning-show").findFirst().getPodcasts().size());
    }
}
