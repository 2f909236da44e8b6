/*
 * Has the same fields as Article except updatedDate, and fills them from Parse.
 * downloadAndImportSavedArticles queries the current user's "UserSavedArticle" objects in the
 * background. In one Realm transaction it then deletes every SavedArticle row and creates one row
 * per returned object, copying each key into the matching field. The listener is called at the end
 * of every path, so callers can wait on it whether or not the rows changed. The getters and
 * setters are plain field access.
 */
package com.quarotor.branded.model;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * An article the current Parse user saved (a "UserSavedArticle" object), kept in Realm so the
 * article screen can tell saved articles and show one offline.
 */
public class SavedArticle extends RealmObject {
    /**
     * No primary key is declared, so rows are told apart only by field values such as id or url.
     */
    private String id;
    private String title = "";
    private String url;
    private String date;
    private long dateGMT;
    private String thumbnail;
    private String caption = "";
    private String podHeaderType;
    private String podHeader;
    private String podContent;
    private String podFooter;
    private String authors;
    private String sponsors;
    private String dfpAdSettings;
    private String zergnetId = "-1";
    private String facebookAppId;
    private String crossPostAttribution;
    private boolean disableInfiniteScroll;
    private boolean disableInArticleAdApp;

    /**
     * Replaces the SavedArticle rows with the current Parse user's "UserSavedArticle" objects (the
     * keys ArticleFragment.saveArticle writes), then calls the listener (also without a user or on
     * a failed query, leaving the rows as they were).
     */
    public static void downloadAndImportSavedArticles(final OnSavedArticlesDownloadCompleteListener listener) {
        // Parse's cached user for this device; null when no one is logged in.
        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser == null) {
            // On this path the listener runs synchronously, before the method returns. On the
            // other paths it runs later, from the query callback.
            listener.onSavedArticlesDownloadComplete();
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserSavedArticle");
        // Matches on the pointer to the user object, so only that user's saved articles come back.
        query.whereEqualTo("user", currentUser);
        // The callback runs after this method has returned. objectList is read only when ex is
        // null.
        query.findInBackground((objectList, ex) -> {
            if (ex == null) {
                // A Realm instance belongs to the thread that opened it, so it is opened inside
                // the callback and closed there.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // The delete and the inserts share one transaction, so other readers see either
                // the old set or the new one, never a half-empty table. An empty result leaves
                // zero saved articles.
                realm.delete(SavedArticle.class);

                for (ParseObject object : objectList) {
                    // Each Parse object becomes a new row. With no primary key, a duplicate object
                    // from Parse becomes a duplicate row.
                    SavedArticle savedArticle = realm.createObject(SavedArticle.class);
                    savedArticle.setId(object.getString("articleId"));
                    savedArticle.setTitle(object.getString("title"));
                    savedArticle.setUrl(object.getString("url"));
                    savedArticle.setDate(object.getString("date"));
                    // Parse gives null for a missing or non-date value. In that case dateGMT keeps
                    // the new row's default of 0.
                    Date dateGMT = object.getDate("dateGMT");
                    if (dateGMT != null) {
                        // getTime gives milliseconds since the epoch; a Date one second after the
                        // epoch gives 1000.
                        savedArticle.setDateGMT(dateGMT.getTime());
                    }
                    savedArticle.setThumbnail(object.getString("thumbnail"));
                    // has() tells an absent key from a present one. An absent caption becomes
                    // empty like the field default, while a key present with a non-string value
                    // still gives null.
                    savedArticle.setCaption(object.has("caption") ? object.getString("caption") : "");
                    savedArticle.setPodHeaderType(object.getString("podHeaderType"));
                    savedArticle.setPodHeader(object.getString("podHeader"));
                    savedArticle.setPodContent(object.getString("podContent"));
                    savedArticle.setPodFooter(object.getString("podFooter"));
                    savedArticle.setAuthors(object.getString("authors"));
                    savedArticle.setSponsors(object.getString("sponsors"));
                    savedArticle.setDfpAdSettings(object.getString("dfpAdSettings"));
                    // The same check keeps the "-1" no-widget value when the key is absent.
                    savedArticle.setZergnetId(object.has("zergnetId") ? object.getString("zergnetId") : "-1");
                    savedArticle.setFacebookAppId(object.getString("facebookAppId"));
                    savedArticle.setCrossPostAttribution(object.getString("crossPostAttribution"));
                    // Parse's getBoolean gives false for a missing key, so objects without these
                    // keys leave both flags false.
                    savedArticle.setDisableInfiniteScroll(object.getBoolean("disableInfiniteScroll"));
                    savedArticle.setDisableInArticleAdApp(object.getBoolean("disableInArticleAdApp"));
                }

                // Committing makes the new set visible to other Realm instances; closing then
                // releases this thread's instance.
                realm.commitTransaction();
                realm.close();
            }

            // Called after commit and close, so a listener that reads Realm sees the new rows.
            listener.onSavedArticlesDownloadComplete();
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDateGMT() {
        return dateGMT;
    }

    public void setDateGMT(long dateGMT) {
        this.dateGMT = dateGMT;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPodHeaderType() {
        return podHeaderType;
    }

    public void setPodHeaderType(String podHeaderType) {
        this.podHeaderType = podHeaderType;
    }

    public String getPodHeader() {
        return podHeader;
    }

    public void setPodHeader(String podHeader) {
        this.podHeader = podHeader;
    }

    public String getPodContent() {
        return podContent;
    }

    public void setPodContent(String podContent) {
        this.podContent = podContent;
    }

    public String getPodFooter() {
        return podFooter;
    }

    public void setPodFooter(String podFooter) {
        this.podFooter = podFooter;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getSponsors() {
        return sponsors;
    }

    public void setSponsors(String sponsors) {
        this.sponsors = sponsors;
    }

    public String getDfpAdSettings() {
        return dfpAdSettings;
    }

    public void setDfpAdSettings(String dfpAdSettings) {
        this.dfpAdSettings = dfpAdSettings;
    }

    public String getZergnetId() {
        return zergnetId;
    }

    public void setZergnetId(String zergnetId) {
        this.zergnetId = zergnetId;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getCrossPostAttribution() {
        return crossPostAttribution;
    }

    public void setCrossPostAttribution(String crossPostAttribution) {
        this.crossPostAttribution = crossPostAttribution;
    }

    public boolean isDisableInfiniteScroll() {
        return disableInfiniteScroll;
    }

    public void setDisableInfiniteScroll(boolean disableInfiniteScroll) {
        this.disableInfiniteScroll = disableInfiniteScroll;
    }

    public boolean isDisableInArticleAdApp() {
        return disableInArticleAdApp;
    }

    public void setDisableInArticleAdApp(boolean disableInArticleAdApp) {
        this.disableInArticleAdApp = disableInArticleAdApp;
    }
}
