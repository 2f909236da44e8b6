/*
 * The tests call CarbonHelper's parsers directly on JSON taken from the CarbonServer document
 * files or from inline strings. A bare Robolectric activity serves as the context and the default
 * Realm holds the imported rows. Article parsing is checked with and without its optional
 * sections, and for how it rewrites the caller's list of next articles. On-air and settings
 * imports run more than once to show that new rows replace old ones instead of adding to them. URL
 * helpers are checked on relative, protocol-relative and absolute addresses.
 */
package com.quarotor.branded.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.DeepLinkButton;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;
import io.realm.RealmResults;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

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

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity and Realm
     * handle.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final Realm realm = Realm.getDefaultInstance();

    private static JSONObject doc(String path) throws Exception {
        // The path is relative to the working directory, as in ScreenTestBase.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DOCS + path)), "UTF-8"));
    }

    @Test
    public void mainArticleWithHeaderFooterAuthorsAndNextArticles() throws Exception {
        ArrayList<NextArticle> nextUrls = new ArrayList<>();
        // A leftover entry, used to show whether parsing clears the list.
        nextUrls.add(new NextArticle("/old/", "Old", ""));

        // With true, the list is cleared and refilled from the document's next articles; the
        // second test shows that false leaves the list alone.
        Article article = CarbonHelper.parseArticle(doc("news/first-story.json"), true, nextUrls, activity);

        assertEquals("1001", article.getId());
        // The date is stored in epoch milliseconds.
        assertEquals(1714573800000L, article.getDateGMT());
        assertEquals("singlePostImage", article.getPodHeaderType());
        assertEquals("http://www.theriver1005.com/wp-content/uploads/first.jpg", article.getThumbnail());
        assertEquals("The stage at Summer Fest", article.getCaption());
        assertEquals("More local news", new JSONObject(article.getPodFooter()).getJSONObject("data").getString("title"));
        assertEquals("Jane Doe", new JSONArray(article.getAuthors()).getJSONObject(0).getString("name"));
        assertEquals(5, new JSONArray(article.getPodContent()).length());
        assertEquals("-1", article.getZergnetId());
        // "/old/" is gone and one next article was read; its url stays relative while its
        // thumbnail becomes absolute.
        assertEquals(1, nextUrls.size());
        assertEquals("/news/second-story/", nextUrls.get(0).getUrl());
        assertEquals("http://www.theriver1005.com/wp-content/uploads/second.jpg", nextUrls.get(0).getThumbnail());
    }

    @Test
    public void articleWithoutHeaderFooterAuthorsOrNextArticles() throws Exception {
        ArrayList<NextArticle> nextUrls = new ArrayList<>();
        nextUrls.add(new NextArticle("/kept/", "Kept", ""));
        // The smallest article: only a relative url and an empty podContent.
        JSONObject response = new JSONObject("{\"article\": {\"url\": \"/news/bare/\", \"podContent\": []}}");

        Article article = CarbonHelper.parseArticle(response, false, nextUrls, activity);

        // The relative url is resolved against the site address.
        assertEquals("http://www.theriver1005.com/news/bare/", article.getUrl());
        assertNull(article.getPodHeaderType());
        assertNull(article.getPodHeader());
        assertNull(article.getPodFooter());
        assertNull(article.getAuthors());
        // A missing title or caption becomes "", while a missing header, footer or author list
        // stays null.
        assertEquals("", article.getTitle());
        assertEquals("", article.getCaption());
        assertEquals("-1", article.getZergnetId());
        assertEquals("/kept/", nextUrls.get(0).getUrl());

        CarbonHelper.parseArticle(response, true, nextUrls, activity);

        // As the main article, even a document with no next articles empties the list.
        assertTrue(nextUrls.isEmpty());
    }

    @Test
    public void onAirInfoReplacesTheOld() throws Exception {
        CarbonHelper.parseOnAirInfo(new JSONObject("{\"onAir\": [{\"name\": \"Old Show\"}]}"), realm);
        OnAir old = realm.where(OnAir.class).findFirst();

        RealmResults<OnAir> onAir = CarbonHelper.parseOnAirInfo(doc("news/first-story.json"), realm);

        // The earlier row was deleted rather than updated, so its managed object is no longer
        // valid.
        assertFalse(old.isValid());
        assertEquals(1, onAir.size());
        assertEquals("The Morning Show", onAir.first().getName());
        // A document without onAir leaves the current row in place.
        assertEquals(1, CarbonHelper.parseOnAirInfo(new JSONObject("{}"), realm).size());
    }

    @Test
    public void carbonURLs() {
        // "/..." gets the site prefix, "//..." gets "http:", and absolute addresses are kept as
        // they are.
        assertEquals("http://www.theriver1005.com/author/jane/", CarbonHelper.parseCarbonURL("/author/jane/", activity));
        assertEquals("http://cdn.theriver1005.com/a.jpg", CarbonHelper.parseCarbonURL("//cdn.theriver1005.com/a.jpg", activity));
        assertEquals("https://example.com/a.jpg", CarbonHelper.parseCarbonURL("https://example.com/a.jpg", activity));
        assertTrue(CarbonHelper.isPageVideos("http://www.theriver1005.com/videos/"));
        assertFalse(CarbonHelper.isPageVideos("http://www.theriver1005.com/category/local-news/"));
    }

    @Test
    public void settingsFillEachTableReplacingOldRows() throws Exception {
        // Importing twice gives the same counts as importing once, because each import replaces
        // the rows of every table it fills.
        CarbonHelper.importSettings(doc("app/settings.json"), realm);
        CarbonHelper.importSettings(doc("app/settings.json"), realm);

        assertEquals("3", realm.where(Setting.class).equalTo("settingName", "mpAdRefresh").findFirst().getSettingValue());
        assertEquals(4, realm.where(DeepLinkButton.class).findAll().size());
        RealmResults<StreamingPlayer> players = realm.where(StreamingPlayer.class).findAll();
        assertEquals(1, players.size());
        assertEquals("http://www.theriver1005.com/preroll/spot.mp4", players.first().getPreRollURL());
        assertEquals(2, realm.where(PodcastPlaylist.class).findAll().size());
        assertEquals(3, realm.where(Podcast.class).findAll().size());
        // Each podcast records the id of its playlist and the show name.
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", "lb-1").findFirst();
        assertEquals("local-beat", podcast.getPlaylistId());
        assertEquals("Local Beat", podcast.getShow());
        assertEquals(2, realm.where(Podcast.class).equalTo("playlistId", "morning-show").findAll().size());
    }
}
