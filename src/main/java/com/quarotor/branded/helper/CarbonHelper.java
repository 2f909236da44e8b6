/*
 * Turns the content server's JSON into model objects, storing on-air info, settings, podcasts and
 * page widgets in Realm inside transactions; parseOnAirInfo and importSettings first delete the
 * rows they replace. Site-relative and protocol-relative URLs are made absolute by parseCarbonURL
 * using the carbon_url_prefix and home_url resources. It also builds the CSS and script strings
 * that make up the article page's HTML. The ad scripts depend on one another:
 * generateJavascriptForDFP defines googletag, window.pbjs.que, slotIdMap and
 * refreshSpecificPrebid, and the reveal-ad and internal-ads scripts call window.pbjs.que.push at
 * once, so the DFP script has to come earlier in the page.
 */
package com.quarotor.branded.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.quarotor.branded.R;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.DeepLinkButton;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.Widget;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the content server's (Carbon's) JSON into the models, and writes the CSS and scripts of
 * the article page. JSON keys are the models' field names.
 */
public class CarbonHelper {

    /**
     * The article of an article response: {"options": {...}, "article": {...}, "nextArticles":
     * [{"url": site path, "title", "thumbnail"}], "onAir": [...]}. podHeader, podContent,
     * podFooter, authors, sponsors and dfpAdSettings are kept as JSON text; podHeaderType is the
     * type of the header's first item, and a "singlePostImage" header gives the thumbnail and
     * caption. For the main article, nextUrls is refilled from "nextArticles".
     */
    public static Article parseArticle(JSONObject response, boolean isMainArticle, List<NextArticle> nextUrls, Activity activity) throws JSONException {
        // getJSONObject throws JSONException when "article" is missing, so such a response fails
        // the whole parse rather than giving an empty Article.
        JSONObject object = response.getJSONObject("article");

        Article article = new Article();
        // The null default keeps a missing id null, while fields read with the one-argument
        // optString, like title, become "".
        article.setId(object.optString("id", null));
        article.setTitle(object.optString("title"));
        // "url" is required, because getString throws when it is missing. The value is made
        // absolute, e.g. "/news/story" becomes carbon_url_prefix + home_url's host +
        // "/news/story".
        article.setUrl(parseCarbonURL(object.getString("url"), activity));
        article.setDate(object.optString("date"));
        article.setDateGMT(object.optLong("dateGMT"));
        article.setUpdatedDate(object.optBoolean("updatedDate"));
        // A missing thumbnail becomes "", which parseCarbonURL returns unchanged.
        article.setThumbnail(parseCarbonURL(object.optString("thumbnail"), activity));
        article.setCaption(object.optString("caption"));
        article.setPodContent(object.optString("podContent", null));
        article.setPodFooter(object.optString("podFooter", null));
        article.setAuthors(object.optString("authors", null));
        article.setSponsors(object.optString("sponsors", null));
        article.setDfpAdSettings(object.optString("dfpAdSettings", null));
        // When the key is absent the id is the string "-1", not null.
        article.setZergnetId(object.optString("zergnetId", "-1"));
        article.setFacebookAppId(object.optString("facebookAppId", null));
        article.setCrossPostAttribution(object.optString("crossPostAttribution", null));
        article.setDisableInfiniteScroll(object.optBoolean("disableInfiniteScroll"));
        article.setDisableInArticleAdApp(object.optBoolean("disableInArticleAdApp"));

        JSONArray podHeader = object.optJSONArray("podHeader");

        // Only the first header item decides the header type, but the whole array is still stored
        // as text.
        if (podHeader != null && podHeader.length() > 0) {
            JSONObject header = podHeader.getJSONObject(0);

            article.setPodHeader(podHeader.toString());
            // The first header item must have a "type", because getString throws without one.
            article.setPodHeaderType(header.getString("type"));

            // For a single-post-image header, the header's image replaces the thumbnail and
            // caption set above. Its "data.url" is required, and a missing caption gives "" and
            // clears the article's own caption.
            if (article.getPodHeaderType().equals("singlePostImage")) {
                JSONObject data = header.getJSONObject("data");

                article.setThumbnail(parseCarbonURL(data.getString("url"), activity));
                article.setCaption(data.optString("caption"));
            }
        }

        // Only the main article touches nextUrls, so for other articles the caller's list is left
        // as it is, and it may even be null.
        if (isMainArticle) {
            // The list is cleared first, so a response without "nextArticles" leaves it empty
            // rather than holding the previous article's links.
            nextUrls.clear();

            JSONArray nextArticles = response.optJSONArray("nextArticles");

            for (int i = 0; nextArticles != null && i < nextArticles.length(); i++) {
                JSONObject next = nextArticles.getJSONObject(i);

                // Each next article needs a "url", which is kept exactly as sent, while its
                // thumbnail is made absolute.
                nextUrls.add(new NextArticle(next.getString("url"), next.optString("title"), parseCarbonURL(next.optString("thumbnail"), activity)));
            }
        }

        return article;
    }

    /**
     * The on-air info of a page or article response ("onAir": [{"name"}]) replaces the stored
     * OnAir rows; without it they stay. Returns the stored rows.
     */
    public static RealmResults<OnAir> parseOnAirInfo(JSONObject response, Realm realm) {
        JSONArray onAir = response.optJSONArray("onAir");

        // When the key is absent the stored rows are kept, while an empty array deletes them all.
        if (onAir != null) {
            // The delete and the inserts share one transaction, so readers see either the old set
            // of rows or the new one, never a mix.
            realm.beginTransaction();
            realm.delete(OnAir.class);

            for (int i = 0; i < onAir.length(); i++) {
                OnAir row = realm.createObject(OnAir.class);
                row.setName(onAir.optJSONObject(i).optString("name"));
            }

            realm.commitTransaction();
        }

        // This is a query over every stored row, so when "onAir" was absent it returns the rows
        // from an earlier response.
        return realm.where(OnAir.class).findAll();
    }

    /**
     * The app's settings document replaces the Setting, DeepLinkButton, StreamingPlayer,
     * PodcastPlaylist and Podcast rows: {"settings": [{"settingName", "settingValue"}],
     * "deepLinkButtons": [{"title", "url", "imageId", "imageUrl"}], "streamingPlayers":
     * [{"streamURL", "preRollURL", "confirmationURL", "impression"}], "podcastPlaylists":
     * [{"playlistId", "title", "podcasts": [{"podcastId", "title", "podcastURL"}]}]}. A podcast
     * gets its playlist's id, and its title as show.
     */
    public static void importSettings(JSONObject response, Realm realm) {
        // All five tables are emptied up front, so a key missing from the response clears that
        // table. This differs from parseOnAirInfo, which keeps its rows when the key is absent.
        realm.beginTransaction();
        realm.delete(Setting.class);
        realm.delete(DeepLinkButton.class);
        realm.delete(StreamingPlayer.class);
        realm.delete(Podcast.class);
        realm.delete(PodcastPlaylist.class);

        JSONArray settings = response.optJSONArray("settings");

        // The null check in the loop condition lets a missing array simply skip the loop.
        for (int i = 0; settings != null && i < settings.length(); i++) {
            JSONObject object = settings.optJSONObject(i);
            Setting setting = realm.createObject(Setting.class);
            setting.setSettingName(object.optString("settingName"));
            setting.setSettingValue(object.optString("settingValue"));
        }

        JSONArray buttons = response.optJSONArray("deepLinkButtons");

        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject object = buttons.optJSONObject(i);
            DeepLinkButton button = realm.createObject(DeepLinkButton.class);
            button.setTitle(object.optString("title"));
            button.setUrl(object.optString("url"));
            button.setImageId(object.optString("imageId"));
            button.setImageUrl(object.optString("imageUrl"));
        }

        JSONArray players = response.optJSONArray("streamingPlayers");

        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject object = players.optJSONObject(i);
            StreamingPlayer player = realm.createObject(StreamingPlayer.class);
            player.setStreamURL(object.optString("streamURL"));
            player.setPreRollURL(object.optString("preRollURL"));
            player.setConfirmationURL(object.optString("confirmationURL"));
            player.setImpression(object.optString("impression"));
        }

        JSONArray playlists = response.optJSONArray("podcastPlaylists");

        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject object = playlists.optJSONObject(i);
            PodcastPlaylist playlist = realm.createObject(PodcastPlaylist.class);
            playlist.setPlaylistId(object.optString("playlistId"));
            playlist.setTitle(object.optString("title"));

            JSONArray items = object.optJSONArray("podcasts");

            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                Podcast podcast = realm.createObject(Podcast.class);
                podcast.setPodcastId(item.optString("podcastId"));
                // The podcast copies the id and title of the playlist row just created. For
                // example, playlist {"playlistId":"7","title":"Morning Show"} with podcast "12"
                // stores playlistId "7" and show "Morning Show", which is the pair
                // Utility.deepLink queries by.
                podcast.setPlaylistId(playlist.getPlaylistId());
                podcast.setShow(playlist.getTitle());
                podcast.setTitle(item.optString("title"));
                podcast.setPodcastURL(item.optString("podcastURL"));
            }
        }

        // A single commit makes the five tables change together.
        realm.commitTransaction();
    }

    /**
     * The widgets of a page response ({"widgets": [{"id", "title", "type", "titleVisible", ...,
     * "sortOrder", "data": [{"title", "url", "thumbnail", "youtubeId"}]}]}), stored with their
     * ArticleSummary rows and returned in sortOrder (page order among equals). A widget's "type":
     * 0 = Widget.TYPE_ARTICLES, a titled list of its rows; 1 = Widget.TYPE_DL, a DL pager over its
     * rows; 2 = Widget.TYPE_DEEP_LINK_BUTTONS, the row of stored DeepLinkButtons.
     */
    public static List<Widget> parsePage(JSONObject response, Realm realm) {
        List<Widget> widgets = new ArrayList<>();
        JSONArray array = response.optJSONArray("widgets");

        // With no "widgets" key an empty list is returned, and no transaction is opened and no
        // stored row is touched.
        if (array == null) {
            return widgets;
        }

        realm.beginTransaction();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Widget widget = realm.createObject(Widget.class);
            widget.setId(object.optString("id"));
            widget.setTitle(object.optString("title"));
            // A missing type reads as 0, so the widget is handled as Widget.TYPE_ARTICLES.
            widget.setType(object.optInt("type"));
            // titleVisible defaults to true, unlike the other booleans read in this class, which
            // default to false.
            widget.setTitleVisible(object.optBoolean("titleVisible", true));
            // A missing sortOrder reads as 0, so that widget sorts before any widget with a
            // positive order.
            widget.setSortOrder(object.optInt("sortOrder"));

            // The summaries are gathered in a standalone list and attached to the widget with
            // setData once its rows are read.
            RealmList<ArticleSummary> data = new RealmList<>();
            JSONArray rows = object.optJSONArray("data");

            for (int j = 0; rows != null && j < rows.length(); j++) {
                JSONObject row = rows.optJSONObject(j);
                ArticleSummary summary = realm.createObject(ArticleSummary.class);
                summary.setTitle(row.optString("title"));
                summary.setUrl(row.optString("url"));
                summary.setThumbnail(row.optString("thumbnail"));
                summary.setYoutubeId(row.optString("youtubeId"));
                data.add(summary);
            }

            widget.setData(data);
            widgets.add(widget);
        }

        // The returned widgets are managed objects of this Realm, so they can be used only on its
        // thread and while it stays open.
        realm.commitTransaction();

        // List.sort is stable, so widgets with equal orders keep their page order: A(2), B(0),
        // C(2) become B, A, C.
        widgets.sort((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()));

        return widgets;
    }

    /**
     * A protocol-relative URL ("//host/path") gets the scheme of carbon_url_prefix, a site-relative
     * one ("/path") carbon_url_prefix and home_url's host; others are kept.
     */
    public static String parseCarbonURL(String url, Context context) {
        // url must not be null, because startsWith is called on it directly.
        String prefix = context.getString(R.string.carbon_url_prefix);

        if (url.startsWith("//")) {
            return prefix.substring(0, prefix.indexOf("//")) + url;
        } else if (url.startsWith("/")) {
            return prefix + Uri.parse(context.getString(R.string.home_url)).getHost() + url;
        }

        // Absolute URLs and the empty string come back unchanged.
        return url;
    }

    /**
     * A videos page: its path is or is under /videos.
     */
    public static boolean isPageVideos(String url) {
        // The match is on the text anywhere in the string, so "/videos/clip" and "/videos-archive"
        // both count; null gives false.
        return url != null && url.contains("/videos");
    }

    /**
     * The article page's style: content padded below the header (and player bar) and above the
     * anchored ad, the link colour, the header image height, the reveal-ad gap, and the anchored
     * ad fixed at the bottom.
     */
    public static String generateCSS(String headerHeight, int imageHeight, String linkColor, String streamingBarHeight, String footerHeight, int revealAdEmptyDivHeight, int anchoredAdHeight, Activity activity) {
        // Tablets get a 19px base font and other devices 16px, and the em sizes scale from it,
        // e.g. the 1.6em h1 is 30.4px on a tablet.
        int fontSize = activity.getResources().getBoolean(R.bool.isTablet) ? 19 : 16;

        // headerHeight, footerHeight and streamingBarHeight are spliced in as complete CSS lengths
        // and must carry their units, while imageHeight, revealAdEmptyDivHeight and
        // anchoredAdHeight get "px" added. The anchored ad is fixed at the bottom with z-index 10,
        // so the body's footerHeight padding keeps the last content uncovered only if it is at
        // least that ad's height. The reveal ad starts hidden at z-index -1, with its top at
        // streamingBarHeight.
        return "html { background: #fff; }" +
                "body { margin: 0; padding: " + headerHeight + " 15px " + footerHeight + " 15px; font-family: 'Roboto', 'Helvetica Neue', Arial, sans-serif; font-size: " + fontSize + "px; line-height: 1.5em; color: #222; overflow-x: hidden; }" +
                "a { color: " + linkColor + "; text-decoration: none; }" +
                "img, iframe, video { max-width: 100%; }" +
                "article { display: block; background: #fff; }" +
                "h1.article { font-family: 'Roboto Condensed', sans-serif; font-size: 1.6em; line-height: 1.2em; margin: 10px 0; }" +
                "h2.article { font-size: 0.8em; font-weight: normal; color: #5b5b5b; }" +
                ".full-width { margin-left: -15px; margin-right: -15px; }" +
                "figure.article-thumbnail { margin: 0 -15px 15px -15px; }" +
                "figure.article-thumbnail img { width: 100%; height: " + imageHeight + "px; object-fit: cover; }" +
                "figure.article-thumbnail figcaption { font-size: 12px; color: #5b5b5b; padding: 5px 15px; }" +
                "button.article { width: 100%; padding: 12px; border: none; background: " + linkColor + "; color: #fff; font-weight: bold; }" +
                ".author-image { display: inline-block; vertical-align: middle; }" +
                ".author-image a { display: inline-block; width: 30px; height: 30px; border-radius: 15px; background-size: cover; margin-right: 6px; }" +
                ".listPostNumber { float: left; font-size: 2em; margin-right: 10px; color: " + linkColor + "; }" +
                "ul.media-poll { list-style: none; padding: 0; }" +
                "ul.media-poll li { display: flex; margin-bottom: 15px; }" +
                "ul.media-poll figure { margin: 0 15px 0 0; }" +
                "q.pullquote { display: block; font-size: 1.3em; font-style: italic; border-left: 4px solid " + linkColor + "; padding-left: 10px; }" +
                ".post-sponsor img { max-width: 45%; margin: 5px; }" +
                ".articleDivider { border: 0; border-top: 1px solid #ddd; margin: 30px 0; }" +
                ".dfp-bannerAd { text-align: center; margin: 15px auto; }" +
                ".dfp-revealAd-gap { position: relative; height: " + revealAdEmptyDivHeight + "px; margin: 0 -15px; }" +
                "#dfp-revealAd-gap-top, #dfp-revealAd-gap-bottom { position: absolute; left: 0; right: 0; text-align: center; font-size: 10px; color: #999; background: #fff; }" +
                "#dfp-revealAd-gap-top { top: 0; }" +
                "#dfp-revealAd-gap-bottom { bottom: 0; }" +
                "#dfp-revealAd { position: fixed; top: " + streamingBarHeight + "; left: 0; right: 0; bottom: 0; display: flex; align-items: center; justify-content: center; z-index: -1; visibility: hidden; }" +
                "#dfp-anchored-container { position: fixed; left: 0; right: 0; bottom: 0; height: " + anchoredAdHeight + "px; background: #fff; text-align: center; z-index: 10; }" +
                "#next-article a { display: flex; align-items: center; color: #222; }" +
                "#next-article figure { margin: 0 10px 0 0; width: 35%; }" +
                "#next-article .label { font-size: 12px; color: " + linkColor + "; text-transform: uppercase; }";
    }

    /**
     * The page's ad setup: loads Google Publisher Tag, defines window.pbjs.que (no header bidding
     * here: queued ad code runs at once), googletag.cmd, slotIdMap (div id -> slot) and
     * refreshSpecificPrebid(divIds), which loads those slots; page-level targeting by domain and
     * the site's ad-unit core.
     */
    public static String generateJavascriptForDFP(String domain, String core) {
        // gpt.js loads asynchronously, so the googletag stub queues functions in cmd until the
        // library runs them. The pbjs stub, used only when no pbjs already exists, runs each
        // pushed function at once. Because disableInitialLoad is set, display() alone fetches
        // nothing, and slots load only through refresh. refreshSpecificPrebid skips ids missing
        // from slotIdMap and does nothing when none match, e.g. ['x', 'dfp-revealAd'] with only
        // the second defined refreshes that one slot. JSONObject.quote turns domain and core into
        // escaped JavaScript string literals.
        return "<script async src='https://securepubads.g.doubleclick.net/tag/js/gpt.js'></script>" +
                "<script type='text/javascript'>" +
                "var googletag = window.googletag = window.googletag || { cmd: [] };" +
                "window.pbjs = window.pbjs || { que: { push: function(f) { f(); } } };" +
                "var slotIdMap = {};" +
                "function refreshSpecificPrebid(ids) {" +
                "    var slots = [];" +
                "    for (var i = 0; i < ids.length; i++) { if (slotIdMap[ids[i]]) { slots.push(slotIdMap[ids[i]]); } }" +
                "    if (slots.length) { googletag.pubads().refresh(slots); }" +
                "}" +
                "googletag.cmd.push(function() {" +
                "    googletag.pubads().setTargeting('domain', " + JSONObject.quote(domain) + ");" +
                "    googletag.pubads().setTargeting('core', " + JSONObject.quote(core) + ");" +
                "    googletag.pubads().disableInitialLoad();" +
                "    googletag.pubads().collapseEmptyDivs();" +
                "    googletag.enableServices();" +
                "});" +
                "</script>";
    }

    /**
     * Defines the reveal ad's slot ('dfp-revealAd' in slotIdMap, the core's ad unit) and shows the
     * fixed ad only while a reveal gap (.dfp-revealAd-gap) is on screen.
     */
    public static String generateJavascriptForRevealAdLogic(String core) {
        // The slot accepts 320x480 or 300x250 ads. Nothing in this script displays or refreshes
        // it, so with initial load disabled it fetches only when refreshSpecificPrebid is called
        // with its id. Visibility is checked only on scroll events: the ad shows when any gap
        // overlaps the viewport, e.g. a gap with top -50 and bottom 100 counts, while one whose
        // bottom is at or above 0 does not.
        return "<script type='text/javascript'>" +
                "window.pbjs.que.push(function() {" +
                "    googletag.cmd.push(function() {" +
                "        slotIdMap['dfp-revealAd'] = googletag.defineSlot(" + JSONObject.quote(core) + ", [[320, 480], [300, 250]], 'dfp-revealAd').setTargeting('pos', ['revealapp320']).addService(googletag.pubads());" +
                "    });" +
                "});" +
                "function updateRevealAd() {" +
                "    var ad = document.getElementById('dfp-revealAd');" +
                "    if (!ad) { return; }" +
                "    var gaps = document.getElementsByClassName('dfp-revealAd-gap');" +
                "    var show = false;" +
                "    for (var i = 0; i < gaps.length; i++) {" +
                "        var rect = gaps[i].getBoundingClientRect();" +
                "        if (rect.bottom > 0 && rect.top < window.innerHeight) { show = true; }" +
                "    }" +
                "    ad.style.visibility = show ? 'visible' : 'hidden';" +
                "}" +
                "window.addEventListener('scroll', updateRevealAd);" +
                "</script>";
    }

    /**
     * The station's own promotions above and below an article: fluid slots in its
     * internal-ads-header-N and internal-ads-footer-N divs, targeted to the article's id and path.
     */
    public static String generateJavascriptForInternalAds(Article article, int index, Activity activity) {
        // The ad unit path has the form "/" + dfp_network_code + "/brandedApp/articles".
        String core = Utility.buildDFPPath("articles", activity);
        String path = Uri.parse(article.getUrl()).getPath();
        // The index gives each call its own pair of divs, e.g. index 2 gives internal-ads-header-2
        // and internal-ads-footer-2.
        String ids = "['internal-ads-header-" + index + "', 'internal-ads-footer-" + index + "']";

        // setTimeout 0 runs the slot setup after the current script has finished, and ids with no
        // matching element are skipped. The first id gets the 'internalheader' position and the
        // second 'internalfooter'. String.valueOf turns a null article id into "null". The final
        // refreshSpecificPrebid call is what actually loads the ads, since display() fetches
        // nothing with initial load disabled.
        return "<script type='text/javascript'>" +
                "window.pbjs.que.push(function() {" +
                "    googletag.cmd.push(function() {" +
                "        setTimeout(function() {" +
                "            var ids = " + ids + ";" +
                "            for (var i = 0; i < ids.length; i++) {" +
                "                if (!document.getElementById(ids[i])) { continue; }" +
                "                slotIdMap[ids[i]] = googletag.defineSlot(" + JSONObject.quote(core) + ", 'fluid', ids[i]).setTargeting('pos', [i == 0 ? 'internalheader' : 'internalfooter']).setTargeting('id', " + JSONObject.quote(String.valueOf(article.getId())) + ").setTargeting('url', " + JSONObject.quote(String.valueOf(path)) + ").addService(googletag.pubads());" +
                "                googletag.display(ids[i]);" +
                "            }" +
                "            refreshSpecificPrebid(ids);" +
                "        }, 0);" +
                "    });" +
                "});" +
                "</script>";
    }

    /**
     * Loads the Facebook SDK for the app id, which renders the page's Facebook embeds.
     */
    public static String generateJavascriptForFacebook(String appId) {
        // The SDK script carries the id 'facebook-jssdk' and is not inserted again if that element
        // exists, so using the block twice loads it once. xfbml: true makes the SDK render the
        // embed markup it finds on the page.
        return "<div id='fb-root'></div>" +
                "<script type='text/javascript'>" +
                "window.fbAsyncInit = function() { FB.init({ appId: " + JSONObject.quote(appId) + ", xfbml: true, version: 'v3.2' }); };" +
                "(function(d, s, id) {" +
                "    if (d.getElementById(id)) { return; }" +
                "    var js = d.createElement(s); js.id = id; js.async = true;" +
                "    js.src = 'https://connect.facebook.net/en_US/sdk.js';" +
                "    d.body.appendChild(js);" +
                "}(document, 'script', 'facebook-jssdk'));" +
                "</script>";
    }

    /**
     * A Zergnet widget below the article, for the page's ZERG.domain and ZERG.user.
     */
    public static String generateJavascriptForZergnet() {
        // ZERG.domain and ZERG.user must already be defined on the page, or this script stops with
        // a ReferenceError. The loader is appended to the last widget div, which is the one
        // written just above, even when earlier blocks added their own widget divs.
        return "<div class='zergnet-widget'></div>" +
                "<script type='text/javascript'>" +
                "(function() {" +
                "    var widgets = document.getElementsByClassName('zergnet-widget');" +
                "    var zergnet = document.createElement('script'); zergnet.async = true;" +
                "    zergnet.src = 'https://www.zergnet.com/zerg.js?domain=' + encodeURIComponent(ZERG.domain) + '&user=' + ZERG.user;" +
                "    widgets[widgets.length - 1].appendChild(zergnet);" +
                "})();" +
                "</script>";
    }
}
